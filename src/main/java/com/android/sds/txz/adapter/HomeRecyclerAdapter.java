/*
 * Builds a home-screen grid of menu tiles from a caret-separated menu string held in GlobalApp,
 * and routes each tile tap to an action. The constructor chooses or keeps GlobalApp.System_Menu
 * based on the system name, then splits it into label and URL pairs kept in m_spMenu, copying the
 * labels into title. onBindViewHolder binds icon and label by position and attaches a click
 * handler. The handler matches the label to exit, print setup, version update or user switch, and
 * otherwise opens the tile's URL, with credentials appended, in wflrActivity.
 */
package com.android.sds.txz.adapter;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.sds.txz.GlobalApp;
import com.android.sds.txz.R;
import com.android.sds.txz.activity.LoginActivity;
import com.android.sds.txz.activity.PrintActivity;
import com.android.sds.txz.activity.VersionActivity;
import com.android.sds.txz.activity.wflrActivity;

public class HomeRecyclerAdapter extends RecyclerView.Adapter<HomeRecyclerAdapter.ListHolder>{
	private Context mContext;
	/**
	 * Icon per tile position; its length of nine sets getItemCount, independent of how many menu
	 * entries were parsed.
	 */
	int[] icon = new int[]{R.drawable.home_xxcx_btn,R.drawable.home_wfbj_btn,R.drawable.home_daiding_btn,
		R.drawable.home_daiding_btn,R.drawable.home_daiding_btn,R.drawable.home_daiding_btn,
			R.drawable.home_daiding_btn,R.drawable.home_daiding_btn,R.drawable.home_more_btn};
	/**
	 * Ten fixed label slots filled by position during parsing; slots without a parsed entry stay
	 * null.
	 */
	String[] title = new String[10];
    /**
     * Rows of {label, URL}; stays null when the menu string is empty.
     */
    String[][] m_spMenu = null;
	public HomeRecyclerAdapter(Context context){
		try {
			// With both keywords in the system name the menu is rebuilt on every construction;
			// otherwise an existing non-empty System_Menu is kept and only an empty one is filled.
			if (GlobalApp.m_sSystemName.indexOf("举报") >= 0 && GlobalApp.m_sSystemName.indexOf("体验") >= 0) {
				GlobalApp.System_Menu = "信息查询~" + GlobalApp.WFCX_web + "^" + "违法举报~" + GlobalApp.WFLR_web + "^综合管理~" + GlobalApp.TJ_GZL_web + "^我的奖励^修改密码~" + GlobalApp.XGMM_web + "^版本更新^切换身份^退出系统^更多";
			} else {
				if (GlobalApp.System_Menu.equals("")) {
					if (GlobalApp.m_sSystemName.indexOf("举报") >= 0) {
						GlobalApp.System_Menu = "信息查询~" + GlobalApp.WFCX_web + "^违法举报~" + GlobalApp.WFLR_web + "^综合管理~" + GlobalApp.TJ_GZL_web + "^我的奖励^修改密码~" + GlobalApp.XGMM_web + "^版本更新^切换身份^退出系统^更多";
					} else {
						GlobalApp.System_Menu = "信息查询~" + GlobalApp.WFCX_web + "^违停抄牌~" + GlobalApp.WFLR_web + "^综合管理~" + GlobalApp.TJ_GZL_web + "^打印设置^修改密码~" + GlobalApp.XGMM_web + "^版本更新^切换用户^退出系统^更多";
					}
				}
			}
			if (!GlobalApp.System_Menu.isEmpty()) {
				// The caret is escaped because split takes a regex. Example: "信息查询~U1^版本更新" gives
				// rows {信息查询, U1} and {版本更新, ""}.
				String[] spMenu = GlobalApp.System_Menu.split("\\^");
				m_spMenu = new String[spMenu.length][2];
				int iCount = spMenu.length;
				for (int i = 0; i < iCount; i++) {
					String[] spSub = spMenu[i].split("~");
					m_spMenu[i][0] = spSub[0];
					// Entries without "~" get an empty URL, so a tap reaches only a named action
					// or the "权限不足" message.
					if (spSub.length > 1) {
						m_spMenu[i][1] = spSub[1];
					} else {
						m_spMenu[i][1] = "";
					}
					// Guards title's fixed size of ten against longer menus.
					if (i < title.length) {
						title[i] = m_spMenu[i][0];
					}
				}
			}
			mContext=context;
		} catch (Exception err) {
			// Parsing errors surface as a long toast, and the adapter keeps whatever was parsed
			// before the failure.
			Toast.makeText(context,err.getMessage(),Toast.LENGTH_LONG).show();
		}
	}

	@Override
	public ListHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View view = View.inflate(parent.getContext(), R.layout.item_grid_home, null);
		return new ListHolder(view);
	}

	@Override
	public void onBindViewHolder(ListHolder holder, int position) {
		holder.icon.setImageResource(icon[position]);
		holder.title.setText(title[position]);

		// The listener captures the position passed at bind time.
		holder.itemView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {

				GlobalApp.m_sSubjectClick="";
				Log.d("已被点击","位置:"+position);
				String url="";
				// Each credential is percent-encoded so reserved characters cannot break the query
				// string.
				String sTJ="?user="+Uri.encode(GlobalApp.sUserName)+"&unit="+Uri.encode(GlobalApp.sUnitCode)+"&pwd="+Uri.encode(GlobalApp.sPassWord_MW);
				if(m_spMenu!=null) {
					if (position < m_spMenu.length) {
						url = m_spMenu[position][1];
					}
				}
				Intent intent = new Intent();
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
				builder.setTitle("提示");
					// Label matches are tested before the URL, so named actions take priority even
					// when their entry also carries a URL.
					if (title[position].equals("退出系统")) {
						builder.setMessage("是否确定退出系统？");
						builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// The process is killed outright; the System.exit after it only
								// runs if the kill has not yet taken effect.
								android.os.Process.killProcess(android.os.Process.myPid());
								System.exit(0);
							}
						});
						builder.setNegativeButton("取消",null);
						builder.show();
					} else if (title[position].equals("打印设置")) {//打印设置
						try {
							intent.setClass(mContext, PrintActivity.class);
							mContext.startActivity(intent);
						} catch (Exception e) {
							builder.setMessage(e.getMessage());
							builder.setNegativeButton("确定",null);
							builder.show();
						}
					} else if (title[position].equals("版本更新")) {
						try {
							intent.setClass(mContext, VersionActivity.class);
							mContext.startActivity(intent);
						} catch (Exception e) {
							builder.setMessage(e.getMessage());
							builder.setNegativeButton("确定",null);
							builder.show();
						}
					}else if (title[position].equals("切换用户") || title[position].equals("切换身份")) {//切换用户
						try {
							builder.setMessage("是否确定切换用户？");
							builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									// The switch marker is stored in GlobalApp before
									// LoginActivity starts in a new, cleared task and this process
									// is killed.
									GlobalApp.m_sSubjectClick="切换用户";
									Intent intent = new Intent(mContext, LoginActivity.class);
									intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|
											Intent.FLAG_ACTIVITY_CLEAR_TASK);
									mContext.startActivity(intent);
									android.os.Process.killProcess(android.os.Process.myPid());
									System.exit(0);
								}
							});
							builder.setNegativeButton("取消",null);
							builder.show();
						} catch (Exception e) {
							builder.setMessage(e.getMessage());
							builder.setNegativeButton("确定",null);
							builder.show();
						}
					} else if(!url.equals("")){
						// Labels containing "执法" are refused when the unit name contains "举报",
						// even though a URL exists.
						if (title[position].indexOf("执法")>=0 && GlobalApp.sUnitName.indexOf("举报")>=0) {
							builder.setMessage("权限不足，无执法权限");
							builder.setNegativeButton("确定",null);
							builder.show();
						} else {
							// The full URL goes into GlobalApp for wflrActivity to read, and its
							// init flag is reset before launch.
							GlobalApp.sWeb_URL = url + sTJ;
							intent.setClass(mContext, wflrActivity.class);
							wflrActivity.m_bGlobalAppInit = false;
							mContext.startActivity(intent);
						}
					} else {
						// Reached when the entry has no URL and matches no named action.
						builder.setMessage("权限不足。");
						builder.setNegativeButton("确定",null);
						builder.show();
					}


			}
		});
	}



	@Override
	public int getItemCount() {
		return icon.length;
	}

	/**
	 * Caches the icon and label views of one inflated grid item.
	 */
	public class ListHolder extends RecyclerView.ViewHolder {
		ImageView icon;
		TextView title;
		public ListHolder(View itemView) {
			super(itemView);
			icon = (ImageView) itemView.findViewById(R.id.pic);
			title = (TextView) itemView.findViewById(R.id.tv_title_pic);
			}
	}
}
