/*
 * Binds the thirteen views that MainActivity's @Bind fields need. bind looks up each view id in
 * the given source, casts it to the field's type and assigns it to the target. unbind sets the
 * same thirteen fields back to null. Each lookup is a required ButterKnife lookup, so a layout
 * missing any of these ids makes binding fail. The quoted field description passed with each call
 * is the name that failure reports.
 */
package com.android.sds.txz.activity;

import android.support.design.widget.NavigationView;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.android.sds.txz.R;

public class MainActivity$$ViewBinder<T extends MainActivity> implements ButterKnife.ViewBinder<T> {
  /**
   * Called through ButterKnife.bind(this) in MainActivity.onCreate, so source is the activity and
   * the lookups search its content view; the layout must already be set.
   */
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.tv_SystemName, "field 'tv_SystemName'");
    target.tv_SystemName = finder.castView(view, R.id.tv_SystemName, "field 'tv_SystemName'");
    view = finder.findRequiredView(source, R.id.rv_content_home, "field 'mRecyclerView'");
    target.mRecyclerView = finder.castView(view, R.id.rv_content_home, "field 'mRecyclerView'");
    view = finder.findRequiredView(source, R.id.drawer_layout, "field 'drawerLayout'");
    target.drawerLayout = finder.castView(view, R.id.drawer_layout, "field 'drawerLayout'");
    view = finder.findRequiredView(source, R.id.nv_view, "field 'navView'");
    target.navView = finder.castView(view, R.id.nv_view, "field 'navView'");
    view = finder.findRequiredView(source, R.id.iv_mine_home, "field 'ivMineHome'");
    target.ivMineHome = finder.castView(view, R.id.iv_mine_home, "field 'ivMineHome'");
    view = finder.findRequiredView(source, R.id.tv_time_home, "field 'tvTimeHome'");
    target.tvTimeHome = finder.castView(view, R.id.tv_time_home, "field 'tvTimeHome'");
    view = finder.findRequiredView(source, R.id.tv_date_home, "field 'tvDateHome'");
    target.tvDateHome = finder.castView(view, R.id.tv_date_home, "field 'tvDateHome'");
    view = finder.findRequiredView(source, R.id.tv_weather_home, "field 'tvWeatherHome'");
    target.tvWeatherHome = finder.castView(view, R.id.tv_weather_home, "field 'tvWeatherHome'");
    view = finder.findRequiredView(source, R.id.tv_air_home, "field 'tvAirHome'");
    target.tvAirHome = finder.castView(view, R.id.tv_air_home, "field 'tvAirHome'");
    // tv_gg_lx is filled from R.id.tv_id and tv_gg_sj from R.id.tv_WFSJ; the ids do not follow the
    // field names, and gg_SetValue looks up these same ids inside each announcement row.
    view = finder.findRequiredView(source, R.id.tv_id, "field 'tv_gg_lx'");
    target.tv_gg_lx = finder.castView(view, R.id.tv_id, "field 'tv_gg_lx'");
    view = finder.findRequiredView(source, R.id.tv_gg_bt, "field 'tv_gg_bt'");
    target.tv_gg_bt = finder.castView(view, R.id.tv_gg_bt, "field 'tv_gg_bt'");
    view = finder.findRequiredView(source, R.id.tv_WFSJ, "field 'tv_gg_sj'");
    target.tv_gg_sj = finder.castView(view, R.id.tv_WFSJ, "field 'tv_gg_sj'");
    view = finder.findRequiredView(source, R.id.tv_title_home, "field 'tv_title_home'");
    target.tv_title_home = finder.castView(view, R.id.tv_title_home, "field 'tv_title_home'");
  }

  /**
   * Clears exactly the fields bind assigned, so any field added to bind needs a matching line
   * here.
   */
  @Override public void unbind(T target) {
    target.tv_SystemName = null;
    target.mRecyclerView = null;
    target.drawerLayout = null;
    target.navView = null;
    target.ivMineHome = null;
    target.tvTimeHome = null;
    target.tvDateHome = null;
    target.tvWeatherHome = null;
    target.tvAirHome = null;
    target.tv_gg_lx = null;
    target.tv_gg_bt = null;
    target.tv_gg_sj = null;
    target.tv_title_home = null;
  }
}
