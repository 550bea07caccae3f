/*
 * Builds the settings screen: two single-choice dialogs for the capture camera and the map
 * provider, a switch and rows that write default SharedPreferences, and rows that open the FAQ,
 * suggestion, user policy and about activities. Both dialogs use ItemAdapter, which checks the row
 * whose text equals its selected string. On load each stored value is turned into a label, and on
 * click the row index is turned back into a stored value. Several actions cast getContext() to
 * CarControlActivity, so the view must be hosted by that activity. All inflation and wiring happen
 * in initView, which every constructor calls.
 */
package com.car.control.cloud;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import cn.carassist.carcloud.R;

import com.car.common.map.MapTrackView;
import com.car.control.CarControlActivity;
import com.car.control.util.UpgradeManager;
import com.google.android.gms.common.GoogleApiAvailability;

import java.util.ArrayList;
import java.util.List;

public class SettingView extends BaseCloudView {

	/**
	 * Built once in initView, shown by the capture_cam row and dismissed once a choice has been
	 * stored.
	 */
	private Dialog camDialog;
	private TextView camValue;
	private ItemAdapter camAdapter;

	private Dialog mapDialog;
	private TextView mapValue;
	private TextView mapTip;
	private ItemAdapter mapAdapter;

	private Handler handler = new Handler();
	/**
	 * When run, goes back through the host activity; getContext() must be a CarControlActivity or
	 * the cast throws.
	 */
	private Runnable runnable = new Runnable() {

		@Override
		public void run() {
			((CarControlActivity) getContext()).onBackPressed();
		}
	};

	private void initView() {
		LayoutInflater inflater = (LayoutInflater) getContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.setting_fragment, this);
		SharedPreferences sp = PreferenceManager
				.getDefaultSharedPreferences(getContext());
		camValue = (TextView) findViewById(R.id.capture_cam_value);
		ListView camList = new ListView(getContext());

		// Label order defines the index passed to the click listener: 0 all, 1 front, 2 back, 3
		// inside.
		List<String> list = new ArrayList<String>();
		list.add(getResources().getString(R.string.capture_cam_all));
		list.add(getResources().getString(R.string.capture_cam_front));
		list.add(getResources().getString(R.string.capture_cam_back));
		list.add(getResources().getString(R.string.capture_cam_inside));

		// camid is a bit mask where 0 means all cameras; bits are tested front, then back, then
		// inside, so a stored 3 shows as front and a value with none of those bits, such as 8,
		// falls back to all.
		int camId = sp.getInt("camid", 0);
		int camName = R.string.capture_cam_all;
		if ((camId & 1) != 0) {
			camName = R.string.capture_cam_front;
		} else if ((camId & 2) != 0) {
			camName = R.string.capture_cam_back;
		} else if ((camId & 4) != 0) {
			camName = R.string.capture_cam_inside;
		}
		camValue.setText(camName);
		// The adapter receives the label string, not the id, and checks the row whose text matches
		// it.
		camAdapter = new ItemAdapter(list, getContext(), getResources()
				.getString(camName));
		camList.setAdapter(camAdapter);
		camList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int index,
					long arg3) {
				String value = (String) camAdapter.getItem(index);
				camValue.setText(value);

				camAdapter.setSelected(value);
				int camId = 0;
				// Maps the row index back to the bit mask read above: index 3 stores 4, not 3,
				// because inside uses the third bit.
				if (index == 0) {
					camId = 0;
				} else if (index == 1) {
					camId = 1;
				} else if (index == 2) {
					camId = 2;
				} else if (index == 3) {
					camId = 4;
				}
				SharedPreferences.Editor editor = PreferenceManager
						.getDefaultSharedPreferences(getContext()).edit();
				editor.putInt("camid", camId);
				// commit writes synchronously, so the value is saved before the dialog closes.
				editor.commit();
				camDialog.dismiss();
			}
		});
		AlertDialog.Builder camBuilder = new AlertDialog.Builder(getContext());
		camBuilder.setTitle(R.string.capture_cam);
		camBuilder.setView(camList);
		camDialog = camBuilder.create();

		findViewById(R.id.capture_cam).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						camDialog.show();
					}
				});

		mapValue = (TextView) findViewById(R.id.map_select_value);
		mapTip = (TextView) findViewById(R.id.map_select_tip);
		ListView mapList = new ListView(getContext());
		List<String> maps = new ArrayList<String>();
		maps.add(getResources().getString(R.string.map_baidu));
		maps.add(getResources().getString(R.string.map_google));
		String selected;
		// The initially checked row follows MapTrackView's current default rather than a
		// preference read here.
		if (MapTrackView.isGoogleMap(context)) {
			selected = context.getString(R.string.map_google);
		} else {
			selected = context.getString(R.string.map_baidu);
		}
		mapValue.setText(selected);
		mapAdapter = new ItemAdapter(maps, getContext(), selected);
		mapList.setAdapter(mapAdapter);
		mapList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int index,
					long arg3) {
				String value = (String) mapAdapter.getItem(index);
				mapValue.setText(value);
				mapAdapter.setSelected(value);
				// Row 0 is the Baidu label and stores map type 1; row 1, the Google label, stores
				// 2.
				if (index == 0) {
					MapTrackView.setDefaultMap(context, 1, true);
				} else {
					MapTrackView.setDefaultMap(context, 2, true);
				}
				mapDialog.dismiss();
			}
		});
		AlertDialog.Builder mapBuilder = new AlertDialog.Builder(getContext());
		mapBuilder.setTitle(R.string.map_select);
		mapBuilder.setView(mapList);
		mapDialog = mapBuilder.create();

		findViewById(R.id.map_select).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						mapDialog.show();
					}
				});
		// map selection needs Google Play services
		if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(
				context.getApplicationContext()) != 0) {
			// Any result other than 0, the success code, hides the whole map row, so the map
			// dialog cannot be opened.
			findViewById(R.id.map_select).setVisibility(View.GONE);
		}

		findViewById(R.id.tip_again).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Turns all five first-run hints back on by setting their flags to true,
						// then leaves this screen and shows the cloud hint at once.
						SharedPreferences.Editor editor = PreferenceManager
								.getDefaultSharedPreferences(getContext())
								.edit();
						editor.putBoolean("key_preview_cling", true);
						editor.putBoolean("key_car_cling", true);
						editor.putBoolean("key_phone_cling", true);
						editor.putBoolean("key_cloud_cling", true);
						editor.putBoolean("key_monitor_cling", true);
						editor.commit();
						((CarControlActivity) getContext()).onBackPressed();
						((CarControlActivity) getContext()).showCling(
								R.id.cloud_cling, null, false, 0);
					}
				});
		// Both upgrade rows start hidden, so the listener below fires only if something makes
		// check_upgrade visible again.
		findViewById(R.id.check_upgrade).setVisibility(View.GONE);
		findViewById(R.id.check_upgrade_top).setVisibility(View.GONE);
		findViewById(R.id.check_upgrade).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Toast.makeText(getContext(),
								R.string.wait_for_check_version,
								Toast.LENGTH_SHORT).show();
						UpgradeManager.getInstance().onUpdateState(true, true);
					}
				});

		findViewById(R.id.faqs).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(getContext(),
								FAQsActivity.class);
						getContext().startActivity(intent);
					}
				});

		findViewById(R.id.setting_camera_suggest).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Suggestions need a fully bound account; otherwise only a toast asking
						// the user to log in is shown.
						if (CloudConfig.getAccount().isFullyBound()) {
							Intent intent = new Intent(getContext(),
									SuggestActivity.class);
							getContext().startActivity(intent);
						} else {
							Toast.makeText(
									getContext(),
									getContext().getString(
											R.string.setting_suggest_need_login),
									Toast.LENGTH_SHORT).show();
						}
					}
				});

		findViewById(R.id.setting_user_policy).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(getContext(),
								UserPolicyActivity.class);
						getContext().startActivity(intent);
					}
				});

		Switch syncSwitch = (Switch) findViewById(R.id.switch_sync_capture);
		// The saved state is applied before the listener is attached, so restoring it does not
		// write the preference back.
		syncSwitch.setChecked(sp.getBoolean("key_sync_capture", false));
		syncSwitch
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						SharedPreferences.Editor editor = PreferenceManager
								.getDefaultSharedPreferences(getContext())
								.edit();
						editor.putBoolean("key_sync_capture", isChecked);
						editor.commit();
					}
				});

		findViewById(R.id.setting_about).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(getContext(),
								AboutActivity.class);
						getContext().startActivity(intent);
					}
				});
	}

	@Override
	public void setVisibility(int visibility) {
		// Same early return as in PickUpView: setting the current visibility again does nothing.
		if (getVisibility() == visibility) {
			return;
		}
		super.setVisibility(visibility);

	}

	public SettingView(Context paramContext, AttributeSet paramAttributeSet,
			int paramInt) {
		super(paramContext, paramAttributeSet, paramInt);
		initView();
	}

	public SettingView(Context paramContext, AttributeSet paramAttributeSet) {
		super(paramContext, paramAttributeSet);
		initView();
	}

	public SettingView(Context paramContext) {
		super(paramContext);
		initView();
	}

	/**
	 * Caches a row's two child views in the row's tag, so getView does not look them up again each
	 * time the row is reused.
	 */
	private class ViewHolder {
		TextView nameView;
		CheckBox checkBox;
	}

	/**
	 * Single-choice list adapter keyed by item text: the checked row is whichever item equals
	 * selected, so two identical labels would both show as checked.
	 */
	class ItemAdapter extends BaseAdapter {
		private Context context;
		private List<String> items;
		private String selected;
		private LayoutInflater inflater;

		ItemAdapter(List<String> items, Context context, String selected) {
			this.items = items;
			this.context = context;
			this.selected = selected;
			this.inflater = LayoutInflater.from(this.context);
		}

		/**
		 * notifyDataSetChanged makes the list rebind its rows, so the check mark moves to the new
		 * choice.
		 */
		public void setSelected(String selected) {
			this.selected = selected;
			this.notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public Object getItem(int position) {
			return items.get(position);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			String item = items.get(position);
			// Reuses the recycled row when one is given; a fresh row gets its holder created and
			// stored as its tag below.
			if (convertView == null) {
				convertView = this.inflater.inflate(R.layout.setting_item, null);
			}
			ViewHolder holder = (ViewHolder) convertView.getTag();
			if (holder == null) {
				holder = new ViewHolder();
				holder.nameView = (TextView) convertView
						.findViewById(R.id.setting_name);
				holder.checkBox = (CheckBox) convertView
						.findViewById(R.id.setting_checkbox);
				convertView.setTag(holder);
			}
			holder.nameView.setText(item);
			holder.checkBox.setChecked(item.equals(selected));
			return convertView;
		}
	}

	@Override
	public boolean createMenu(MenuInflater inflater, Menu menu) {
		inflater.inflate(R.menu.setting_menu, menu);
		return true;
	}

	@Override
	public boolean handleBack() {
		// Reports every back press as not handled by this view.
		return false;
	}

	@Override
	public boolean handleMenuItem(MenuItem item) {
		// No item in setting_menu is handled here; every item returns false.
		return false;
	}
}
