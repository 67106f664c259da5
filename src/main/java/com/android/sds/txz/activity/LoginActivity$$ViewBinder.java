/*
 * Binds the login layout's views to LoginActivity fields and wires up clicks. bind looks up each
 * view by id, requires it to exist, and casts it into the matching field. The three site selectors
 * and the login, forgot-password and register views all send clicks to the activity's single
 * onClick. unbind nulls the fields so the activity stops holding the views.
 */
package com.android.sds.txz.activity;

import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.android.sds.txz.R;

public class LoginActivity$$ViewBinder<T extends LoginActivity> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // findRequiredView fails with the quoted description when the layout lacks the id, so a
    // renamed id breaks binding at once.
    view = finder.findRequiredView(source, R.id.et_user_name, "field 'etUserName'");
    target.etUserName = finder.castView(view, R.id.et_user_name, "field 'etUserName'");
    view = finder.findRequiredView(source, R.id.et_user_psaaword, "field 'etUserPsaaword'");
    target.etUserPsaaword = finder.castView(view, R.id.et_user_psaaword, "field 'etUserPsaaword'");
    view = finder.findRequiredView(source, R.id.tv_Site_Province, "field 'tv_Site_Province' and method 'onClick'");
    target.tv_Site_Province = finder.castView(view, R.id.tv_Site_Province, "field 'tv_Site_Province'");
    // DebouncingOnClickListener drops rapid repeat clicks before forwarding to onClick.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    view = finder.findRequiredView(source, R.id.tv_Site_City, "field 'tv_Site_City' and method 'onClick'");
    target.tv_Site_City = finder.castView(view, R.id.tv_Site_City, "field 'tv_Site_City'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    view = finder.findRequiredView(source, R.id.tv_Site_District, "field 'tv_Site_District' and method 'onClick'");
    target.tv_Site_District = finder.castView(view, R.id.tv_Site_District, "field 'tv_Site_District'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    view = finder.findRequiredView(source, R.id.tv_SystemName, "field 'tv_SystemName'");
    target.tv_SystemName = finder.castView(view, R.id.tv_SystemName, "field 'tv_SystemName'");
    view = finder.findRequiredView(source, R.id.iv_login_bg_imgnb, "field 'iv_login_bg_imgnb'");
    target.iv_login_bg_imgnb = finder.castView(view, R.id.iv_login_bg_imgnb, "field 'iv_login_bg_imgnb'");
    // These three views get listeners but no fields; onClick receives the clicked view and must
    // tell all six sources apart by it.
    view = finder.findRequiredView(source, R.id.login, "method 'onClick'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    view = finder.findRequiredView(source, R.id.login_forget_pss, "method 'onClick'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    view = finder.findRequiredView(source, R.id.login_register, "method 'onClick'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onClick(p0);
      }
    });
  }

  /**
   * Only the seven bound fields are cleared; the click listeners stay attached to the views.
   */
  @Override public void unbind(T target) {
    target.etUserName = null;
    target.etUserPsaaword = null;
    target.tv_Site_Province = null;
    target.tv_Site_City = null;
    target.tv_Site_District = null;
    target.tv_SystemName = null;
    target.iv_login_bg_imgnb = null;
  }
}
