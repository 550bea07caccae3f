/*
 * Lets the user post photos received through a share intent as a forum post with a message and an
 * optional location, and optionally share the post link to WeChat. handleIntent turns incoming
 * URIs into BrowserItem entries in photoItems and reads EXIF GPS data to start a reverse geocode,
 * whose POI results fill the location list. A grid shows the photos; tapping one opens a
 * full-screen viewer where showPhotoAt fills the current, previous and next slots through
 * loadThumbnail, which queues decodes on a background DecodeThread and stores them in a small LRU
 * cache. The send button builds a PostDraft and runs an UploadTask, whose onStatus callbacks drive
 * the progress dialog and finish the activity on success.
 */
package com.car.control.share;

import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.carassist.carcloud.R;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.PoiInfo;
import com.baidu.mapapi.search.core.SearchResult;
import com.baidu.mapapi.search.geocode.GeoCodeResult;
import com.baidu.mapapi.search.geocode.GeoCoder;
import com.baidu.mapapi.search.geocode.OnGetGeoCoderResultListener;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeOption;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeResult;
import com.baidu.mapapi.utils.CoordinateConverter;
import com.car.cloud.WebSocketUtil;
import com.car.common.MediaLoader;
import com.car.common.util.DecodeTask;
import com.car.common.util.DecodeThread;
import com.car.common.media.MediaType;
import com.car.common.util.QueueTask;
import com.car.control.BaseActivity;
import com.car.control.browser.BrowserItem;
import com.car.control.browser.FileGridView;
import com.car.control.browser.ImageViewTouchBase;
import com.car.control.browser.ThumbnailDecoder;
import com.car.control.cloud.CloudConfig;
import com.car.control.util.LruCache;
import com.car.control.wxapi.WXManager;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SendPhotoActivity extends BaseActivity implements MediaLoader.MediaLoadListener, UploadTask.UploadListener,OnGetGeoCoderResultListener {
	/**
	 * Ordered photos to post, shared by the grid adapter, the full-screen viewer and the upload
	 * draft; currentIndex indexes into it.
	 */
	private List<BrowserItem> photoItems = new ArrayList<BrowserItem>();
	/**
	 * Maps each UploadFile back to its BrowserItem so onStatus can look up the file size for
	 * progress; an entry is removed once that file reports 100.
	 */
	private Map<UploadTask.UploadFile, BrowserItem> uploadItemMap = new HashMap<UploadTask.UploadFile, BrowserItem>();
	/**
	 * totalUploadBytes is the sum of all item sizes in the draft; uploadedBytes is the sum of
	 * files already at 100, used as the base of the percentage.
	 */
	private long totalUploadBytes = 0, uploadedBytes = 0;
	
	private FileGridView photoGrid;
	private PhotoAdapter photoAdapter;
	private TextView charCountView;
	private EditText messageInput;
	private View imageContainer, gridContainer;
	private ProgressDialog progressDialog;
	private CheckBox publishWechatCheck;
	private TextView publishWechatLabel;
    
    /** 图片查看控件 */
    private ImageViewTouchBase imageView;
    private GestureDetector gestureDetector;

	/**
	 * Index in photoItems of the photo in the viewer; the previous and next slots hold
	 * currentIndex - 1 and currentIndex + 1.
	 */
	private int currentIndex = 0;
	
	private DecodeThread decodeThread = null;
	/**
	 * Built with capacity 5, enough for the three viewer slots plus slack; evicted bitmaps are
	 * recycled by BitmapRecycler.
	 */
	private LruCache<String, Bitmap> thumbnailCache = new LruCache<String, Bitmap>(5);
	
	/**
	 * Pixel bound for full-size decodes; onCreate replaces the initial value with the screen area.
	 */
	private int maxPixels = 384000;
	/**
	 * Kept after a failed upload so the send button can restart the same task; set to null only by
	 * the dialog's cancel button.
	 */
	private UploadTask uploader = null;

	/**
	 * True while a post is in progress; the send button only re-shows the dialog instead of
	 * starting a second upload.
	 */
	private boolean uploading = false;

	/**
	 * Created during field setup of the activity, so messages run on the main thread. Only what
	 * 1003, sent by BitmapDecodeTask after its bitmap is cached, is handled; 1002 is ignored.
	 */
	final Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 1003) {
				String path = (String) msg.obj;
				int count = 0;
				if (photoItems != null) {
					count = photoItems.size();
				}
				Log.i("Car_SendPhotoActivity", "path : " + path);
				// 判断当前接收的是否为当前显示、的上一张、下一张
				if (currentIndex >= 0 && currentIndex < count &&photoItems.get(currentIndex).getPath().equals(path)) {
					// The decode is now cached, so this call returns the full bitmap instead of
					// the placeholder.
					imageView.setImageBitmapResetBase(loadThumbnail(SendPhotoActivity.this, photoItems.get(currentIndex), handler), true);
				} else if (currentIndex > 0 && currentIndex-1 < count &&photoItems.get(currentIndex - 1).getPath().equals(path)) {
					imageView.setPrevImageBitmap(loadThumbnail(SendPhotoActivity.this, photoItems.get(currentIndex - 1), handler));
				} else if (currentIndex+1 < count &&currentIndex + 1 >= 0  && photoItems.get(currentIndex + 1).getPath().equals(path)) {
					imageView.setNextImageBitmap(loadThumbnail(SendPhotoActivity.this, photoItems.get(currentIndex + 1), handler));
				}
				imageView.invalidate();
			}
		};
	};
	
	private int screenWidth,screenHeight;
	
	/**
	 * Called by the image view when the user swipes past an edge; the bounds checks keep
	 * currentIndex inside photoItems, so swiping at the first or last photo does nothing.
	 */
	private ImageViewTouchBase.OnBitmapMoveListener bitmapMoveListener = new ImageViewTouchBase.OnBitmapMoveListener() {
		
		@Override
		public void onPreviousImage(ImageViewTouchBase imageView) {
			if(currentIndex > 0){
				currentIndex = currentIndex - 1;
				showPhotoAt(currentIndex);
			}
		}
		
		@Override
		public void onNextImage(ImageViewTouchBase imageView) {
			if(currentIndex +1 < photoItems.size()){
				currentIndex = currentIndex + 1;
				showPhotoAt(currentIndex);
			}
		}
	};	

	@Override
	public void onBackPressed() {
		// Back first closes an open POI list, then returns from the viewer to the grid, and only
		// finishes the activity from the grid.
		if(mPoiListView.getVisibility() == View.VISIBLE){
			mPoiListView.setVisibility(View.GONE);
			return;
		}
		if (gridContainer.getVisibility() == View.VISIBLE) {
			finish();
		} else {
			imageContainer.setAnimation(AnimationUtils.loadAnimation(this, R.anim.fragment_exit_right));
			gridContainer.setAnimation(AnimationUtils.loadAnimation(this, R.anim.fragment_enter_right));
			imageContainer.setVisibility(View.GONE);
			gridContainer.setVisibility(View.VISIBLE);
			// Rebuilds the menu because onCreateOptionsMenu picks the menu by which container is
			// visible.
			invalidateOptionsMenu();
		}
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_send_photo);

		ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setBackgroundDrawable(this.getResources().getDrawable(R.drawable.action_bar));
            actionBar.setDisplayHomeAsUpEnabled(true);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                actionBar.setHomeAsUpIndicator(R.drawable.back);
            }
            actionBar.setTitle(R.string.back);
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setDisplayShowHomeEnabled(false);
            TextView viewText = new TextView(this);
            viewText.setText(R.string.send_video_title);
            viewText.setTextColor(Color.WHITE);
            viewText.setTextSize(TypedValue.COMPLEX_UNIT_PX, this.getResources().getDimension(R.dimen.title_size));
            ActionBar.LayoutParams ptParams = new ActionBar.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT, ActionBar.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
            actionBar.setCustomView(viewText, ptParams);
            actionBar.setDisplayShowCustomEnabled(true);
        }
		
		// The dialog cannot be dismissed by back or outside taps; its negative button is the only
		// way to abort an upload.
		progressDialog = new ProgressDialog(this);
		progressDialog.setCancelable(false);
	    progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Clearing uploader makes the next send go through startUpload and build a fresh
				// draft from the current photos and text.
				if(uploader != null){
					uploader.cancel();
					uploader = null;
					uploading = false;
					dialog.dismiss();
				}
			}});
	    
		imageContainer = findViewById(R.id.send_photo_image_container);
		gridContainer = findViewById(R.id.send_photo_container);				
		photoGrid = (FileGridView)findViewById(R.id.send_photo_gridview);
		photoAdapter = new PhotoAdapter(this, photoItems);
		photoGrid.setAdapter(photoAdapter);
		photoGrid.setOnItemClickListener(new PhotoItemClickListener());
		MediaLoader.getInstance().addListener(this);

		charCountView = (TextView) findViewById(R.id.send_photo_text_num);
		messageInput = (EditText) findViewById(R.id.send_photo_edittext);
		messageInput.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				if("".equals(s.toString())){
					messageInput.setHint(R.string.hint_send_video);
				}else{
					messageInput.setHint("");
				}
				// Shows characters left out of 120; with 20 typed the label starts with 100.
				charCountView.setText((120 - s.length()) + getString(R.string.msg_input_character_hint));
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				
			}
		});
		
		findViewById(R.id.send_photo_send).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(uploading){
					if(!progressDialog.isShowing()){
						progressDialog.show();
					}
					return;
				}
				// A message of only whitespace is rejected and the field is emptied so the hint
				// shows again.
				if(messageInput.getText().toString().trim().equals("")){
					messageInput.setText("");
					Toast.makeText(SendPhotoActivity.this, getString(R.string.msg_input_say_something), Toast.LENGTH_SHORT).show();
				}else{
					// An uploader left from a failed attempt is restarted with its original draft.
					if(uploader != null){
						progressDialog.setMessage(getString(R.string.tip_pickup_connecting));
						if(!progressDialog.isShowing()){
							progressDialog.show();
						}
						// Restarts the task that failed, sending the draft it was built with.
						uploader.start(SendPhotoActivity.this);
					}else{
						startUpload();
					}
					
				}
			}
		});
		
		gestureDetector = new GestureDetector(this,new DoubleTapListener());  
		
		imageView = (ImageViewTouchBase) findViewById(R.id.send_photo_image_view);
		imageView.setOnBitmapMoveListener(bitmapMoveListener);
		imageView.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Returning false lets the image view still handle the event for panning and
				// swiping; the gesture detector only adds double-tap zoom.
				gestureDetector.onTouchEvent(event);
				return false;
			}
		});
		imageView.setVerticalFitEnabled();
		
		publishWechatCheck = (CheckBox)findViewById(R.id.check_pengyouquan);
		publishWechatLabel = (TextView)findViewById(R.id.check_text_pengyouquan);
		publishWechatCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(isChecked){
					publishWechatLabel.setTextColor(Color.BLACK);
				}else{
					publishWechatLabel.setTextColor(Color.GRAY);
				}
			}
		});
		
		// The listener must be in place before the decode thread starts filling the cache, or
		// evicted bitmaps would not be recycled.
		thumbnailCache.setEvictionListener(new BitmapRecycler());
		decodeThread = new DecodeThread("CacheDecode");
		decodeThread.start();
		
		Display display = getWindowManager().getDefaultDisplay();
		screenWidth = display.getWidth();
		screenHeight = display.getHeight();
		// Decoding is bounded by screen area; a 1080 x 1920 screen gives 2,073,600 pixels per
		// decoded photo.
		maxPixels = screenWidth * screenHeight;
		
		//初始化反地理编码类
		mGeoCoder = GeoCoder.newInstance();
		//设置反地理编码监听
		mGeoCoder.setOnGetGeoCodeResultListener(this);
		
		Intent intent = getIntent();
		handleIntent(intent);
		
	    wxApi = WXAPIFactory.createWXAPI(this, null, true);
	    wxApi.registerApp("YOUR_WECHAT_APP_ID");
	    
	    //定位poi信息
	    mTextView = (TextView)findViewById(R.id.send_photo_poi_current);
		mPoiListView = (ListView)findViewById(R.id.share_photo_poi_list);
		mPois = new ArrayList<PoiInfo>();
		//创建adapter引用
		mPoiAdapter = new PoiAdapter(mPois, this);
		mPoiListView.setAdapter(mPoiAdapter);
		
		View poiContainer = findViewById(R.id.send_photo_poi_wrapper);
		// Tapping the location row slides in the POI list; picking an entry or pressing back hides
		// it again.
		poiContainer.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mPoiListView.startAnimation(AnimationUtils.loadAnimation(SendPhotoActivity.this, R.anim.root_cloudview_enter));
				mPoiListView.setVisibility(View.VISIBLE);
				
			}
		});
		mPoiListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				PoiInfo poiInfo = (PoiInfo) mPoiAdapter.getItem(position);
				// The chosen POI name becomes the post location sent in draft.location.
				mPoiAdapter.setSelectedName(poiInfo.name);
				mPoiName = poiInfo.name;
				mTextView.setText(poiInfo.name);
				mPoiListView.setVisibility(View.GONE);
			
			}

		});
		
	}
	
	public IWXAPI wxApi;
	
	private GeoCoder mGeoCoder;
	
	private TextView mTextView;
	private ListView mPoiListView;
	private PoiAdapter mPoiAdapter;
    private List<PoiInfo> mPois;
    
    /**
     * Location name sent with the post; stays empty when no photo has usable GPS data and the user
     * picks nothing.
     */
    private String mPoiName ="";

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		Log.i("Car_SendPhotoActivity", "onCreateOptionsMenu");
		// The grid and viewer menus differ; the viewer's menu carries the delete action handled in
		// onOptionsItemSelected.
		if (gridContainer.getVisibility() == View.VISIBLE) {
			getMenuInflater().inflate(R.menu.send_photo, menu);
		} else {
			getMenuInflater().inflate(R.menu.send_photo_detail, menu);
		}
		return true;
	}

	@Override
	protected void onDestroy() {
		// Detaches from MediaLoader, stops the decode thread and releases the geocoder so no
		// callbacks arrive after the activity is gone.
		super.onDestroy();
		MediaLoader.getInstance().removeListener(this);
		decodeThread.stopDecoding();
		mGeoCoder.destroy();
	}
	
    @Override
    public void onGetGeoCodeResult(GeoCodeResult result) {

    }
    
    @Override
    public void onGetReverseGeoCodeResult(ReverseGeoCodeResult result) {

        // Called by the geocoder after addPhotoFromUri requests a reverse geocode; with several
        // GPS photos, each result replaces the list, so the last to arrive wins.
        if (result == null || result.error != SearchResult.ERRORNO.NO_ERROR) {
            //没找到地址信息
            Log.d("Car_SendPhotoActivity", "Can not get the detail of this address from exif");
        } else {
        	mPois = result.getPoiList();
        	// 加入城市选项
        	ReverseGeoCodeResult.AddressComponent addressComponent = result.getAddressDetail();
        	if(addressComponent != null){
        		// A synthetic entry for the city, with the province as its address, is placed
        		// first so the user can pick a coarser location than a nearby POI.
        		PoiInfo cityPoi = new PoiInfo();
        		cityPoi.name = addressComponent.city;
        		cityPoi.address = addressComponent.province;
        		if(mPois != null){
        			mPois.add(0, cityPoi);
        		}
        	}
        	if(mPois != null){
        		mPoiAdapter.setPois(mPois);
        		mPoiAdapter.setSelectedName(result.getPoiList().get(0).name);
        	}
        	// The title falls back to the full address string and is replaced by the first POI
        	// name when there is one; it becomes both the shown text and mPoiName.
        	String title = result.getAddress();
            if(result.getPoiList() != null && result.getPoiList().get(0) != null){
            	title = result.getPoiList().get(0).name;
            }
            Log.d("Car_SendPhotoActivity", "address:" + result.getAddress() + " title:" + title);
            mPoiName = title;
            mTextView.setText(title);
        }
    }	

	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		handleIntent(intent);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if(item.getItemId() == android.R.id.home){
			onBackPressed();
		} else if (item.getItemId() == R.id.send_photo_delete) {
			// The last remaining photo cannot be deleted, so a post always keeps at least one
			// photo.
			if (photoItems.size() == 1) {
				Log.i("Car_SendPhotoActivity", "mFileList.size() == 1");
				Toast.makeText(this, getString(R.string.msg_input_photo_limit), Toast.LENGTH_SHORT).show();
			} else {
				photoItems.remove(currentIndex);
				// After removal the viewer steps back one photo, clamped to 0: deleting index 2 of
				// 4 shows index 1, deleting index 0 shows the photo that moved into index 0.
				currentIndex--;
				if (currentIndex < 0) {
					currentIndex = 0;
				}
				showPhotoAt(currentIndex);
				photoAdapter.notifyDataSetChanged();
			}
		}
		return true;
	}
	
	/**
	 * 返回文件大小的可读字符串，不是文件时返回空串
	 */
	private String formatFileSize(String longSizeStr){
		long size = 0;
		String unit;
		
		File f = new File(longSizeStr);
		if(f.isFile()){
			size = f.length();
		} else {
			return "";
		}
		
		if(size >= 1073741824L){
			float fSize =  (float)size / 1073741824f;
			String strUnit = String.valueOf(fSize);
			int ndex = strUnit.indexOf(".");
			strUnit =  strUnit + "000";
			strUnit = strUnit.substring(0, ndex + 2);
			unit = strUnit + "GB";
		} else if(size >= 1048576L){
			float fSize =  (float)size / 1048576f;
			String strUnit = String.valueOf(fSize);
			int ndex = strUnit.indexOf(".");
			strUnit =  strUnit + "000";
			strUnit = strUnit.substring(0, ndex + 2);
			unit = strUnit + "MB";
			
		} else if(size >= 1024L) {
			float fSize =  (float)size / 1024f;
			String strUnit = String.valueOf(fSize);
			int ndex = strUnit.indexOf(".");
			strUnit =  strUnit + "000";
			strUnit = strUnit.substring(0, ndex + 2);
			unit = strUnit + "KB";
		} else if(size < 1024L) {
			unit = String.valueOf(size) + "B";
		} else {
			unit = "";
		}
		
		return unit;
	}
	
	private void savePostFlag(boolean post) {  
		// Stores the flag under key_car_file_post in the default preferences; commit writes
		// synchronously.
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);  
		SharedPreferences.Editor edit = settings.edit();
		edit.putBoolean("key_car_file_post", post);
		edit.commit();
	}
	
	/**
	 * 
	 * 根据指定的下标定位照片
	 * @param index
	 */
	private void showPhotoAt(int index) {
		Log.i("Car_SendPhotoActivity", "setImageBitmap: index = " + index);
		// Out-of-range indexes are ignored, which also covers an empty photoItems.
		if (index < 0 || index >= photoItems.size()) {
			Log.w("Car_SendPhotoActivity", "setImageBitmap indxe out of arrayindex");
			return;
		}
		currentIndex = index;
		int count = photoItems.size();	
		// Loading both neighbours means a swipe can show the next image at once; edge slots are
		// cleared with null so no stale neighbour is shown.
		imageView.setImageBitmapResetBase(loadThumbnail(this, photoItems.get(currentIndex), handler), true);
		if (currentIndex -1 >= 0) {
			imageView.setPrevImageBitmap(loadThumbnail(this, photoItems.get(currentIndex - 1), handler));
		}else{
			imageView.setPrevImageBitmap(null);
		}
		if (currentIndex + 1 < count ) {
			imageView.setNextImageBitmap(loadThumbnail(this, photoItems.get(currentIndex+1), handler));
		}else{
			imageView.setNextImageBitmap(null);
		}
		imageView.invalidate();
	}
	
	/**
	 * 检查登录后创建帖子并开始上传照片
	 */
	private void startUpload(){
		// Posting requires a fully bound account; without one only a toast is shown and uploading
		// stays false.
		CloudConfig.Account account = CloudConfig.getAccount();
		if(!account.isFullyBound()){
			Toast.makeText(this, getString(R.string.msg_operation_need_login), Toast.LENGTH_SHORT).show();
			uploading= false;
			return;
		}
		
		final String unionId = account.unionId;
		// The draft is built inside a runnable posted to the main-thread handler, so the dialog
		// and views are touched on that thread.
		handler.post(new Runnable() {
			
			@Override
			public void run() {
				uploading = true;
				progressDialog.setMessage(getString(R.string.tip_pickup_connecting));
				if(!progressDialog.isShowing()){
					progressDialog.show();
				}
				UploadTask.PostDraft draft = new UploadTask.PostDraft();
		    	draft.forumId = 1;
		    	draft.uid = unionId;
		    	// The hash is produced from the union id by the WebSocketUtil native call and sent
		    	// with the draft.
		    	draft.hash = WebSocketUtil.getInstance().nativeGetHash(unionId);
		    	draft.subject = messageInput.getText().toString().trim();
		    	draft.location = mPoiName;
		    	// Map and byte counters are reset per attempt so progress starts from 0 for the
		    	// new draft.
		    	uploadItemMap.clear();
		    	totalUploadBytes = 0;
		    	uploadedBytes = 0;
		    	for(BrowserItem item : photoItems){
		    		UploadTask.UploadFile file = new UploadTask.UploadFile();
		    		file.path = item.getPath();
		    		draft.files.add(file);
		    		uploadItemMap.put(file, item);
		    		// Sizes come from file length captured in addPhotoFromUri and feed the
		    		// percentage in onStatus.
		    		totalUploadBytes += item.size;
		    	}
				
				uploader = new UploadTask(draft);
				uploader.start(SendPhotoActivity.this);
			}
		});
	}
	
	@Override
	public void onThumbnailCacheDone(String path, String fileName, int type, Bitmap thumbnail) {
		if (type != MediaLoader.TYPE_THUMBNAIL)
			return;
		if(imageContainer.getVisibility() == View.VISIBLE){
			int count = 0;
			if(photoItems != null){
				count = photoItems.size();
			}
			// Matching here uses getMediaPath, the MediaLoader key, whereas the handler matches
			// getPath, the decode cache key.
			if(currentIndex >= 0 && currentIndex < count &&photoItems.get(currentIndex).getMediaPath().equals(path)){
				imageView.setImageBitmapResetBase(loadThumbnail(this, photoItems.get(currentIndex), handler), true);
			}else if(currentIndex > 0 && currentIndex-1 < count &&photoItems.get(currentIndex-1).getMediaPath().equals(path)){
				imageView.setPrevImageBitmap(loadThumbnail(this, photoItems.get(currentIndex-1), handler));
			}else if(currentIndex +1 < count &&currentIndex + 1 >= 0 &&photoItems.get(currentIndex+1).getMediaPath().equals(path)){
				imageView.setNextImageBitmap(loadThumbnail(this, photoItems.get(currentIndex+1), handler));
			}
			imageView.invalidate();
		}
		
		photoAdapter.notifyDataSetChanged();
	}

	@Override
	public void onStatus(final UploadTask.UploadFile file, int type, int state, final int postId) {
		Log.i("Car_SendPhotoActivity", "status = " + type);
		Log.i("Car_SendPhotoActivity", "value = " + state);
		if(state == -1){
			handler.post(new Runnable() {
				
				@Override
				public void run() {
					progressDialog.dismiss();
					Toast.makeText(SendPhotoActivity.this, getString(R.string.msg_upload_failed), Toast.LENGTH_SHORT).show();
				}
			});

			// Clearing the flag while keeping uploader lets the next send restart the same task.
			uploading = false;
			return;
		}
		
		if(type == 0 ){
			handler.post(new Runnable() {
				
				@Override
				public void run() {

					progressDialog.setMessage(getString(R.string.tip_pickup_connecting));
					
					if(!progressDialog.isShowing()){
						progressDialog.show();
					}
				}
			});
		}	
		else if (type == 1) {
			BrowserItem item = uploadItemMap.get(file);
			if(item != null){
				// Overall percent counts finished files fully plus the current file's share.
				// Example: total 3000, first 1000-byte file done, second 2000-byte file at 50
				// gives (1000 + 1000) * 100 / 3000 = 66%.
				float finished = (uploadedBytes +  state * item.size / 100f) * 100 / totalUploadBytes;
				if(state == 100){
					// The finished file's size moves into uploadedBytes and its map entry is
					// removed, so a repeated 100 for it is ignored.
					uploadedBytes += item.size;
					uploadItemMap.remove(file);
				}
				
				progressDialog.setMessage((int)finished + "%  " + getString(R.string.msg_upload_processing));
				
				if(!progressDialog.isShowing()){
					progressDialog.show();
				}
			}
		}else if(type == 2){
			progressDialog.setMessage(getString(R.string.msg_publish_processing));
			if(!progressDialog.isShowing()){
				progressDialog.show();
			}
			
			if(state == 100){
				uploading = false;
				progressDialog.dismiss();
				// Records in preferences that a post was published.
				savePostFlag(true);
				String msg = getString(R.string.msg_publish_success);
				
				// With the WeChat box checked, the success text changes and the first photo's
				// MediaLoader thumbnail plus the user's nickname and message are shared with the
				// post id.
				if(publishWechatCheck.isChecked()){
					msg = getString(R.string.msg_publish_success_wechat);
					handler.post(new Runnable() {
						
						@Override
						public void run() {
							
							CloudConfig.Account account = CloudConfig.getAccount();
							
							if(photoItems != null && photoItems.size() > 0){
								String thumbToText = account.nickname + ": " + messageInput.getText().toString().trim();
								String file = photoItems.get(0).getMediaPath();
								String fileName = photoItems.get(0).getPath();
								Bitmap thumb = MediaLoader.getInstance().getThumbnail(file, fileName, MediaLoader.TYPE_THUMBNAIL);						
								shareToWeChat(postId, thumbToText, thumb);
							}
						}
					});
				}
				Toast.makeText(SendPhotoActivity.this, msg, Toast.LENGTH_SHORT).show();
				finish();
			}
		}

	}
	
	private void shareToWeChat(int postId, String thumbToText, Bitmap thumb){
    	// The shared page link carries the server post id as its postid query value.
    	String url = "http://web.example/share.html?postid=" + postId;
    	String title = getString(R.string.post_share_user_title) + thumbToText;
    	WXManager.getInstance().shareWebPage(true, url, title, thumbToText, thumb);
	}

	/**
	 * ACTION_SEND adds one photo and ACTION_SEND_MULTIPLE adds up to nine; both replace any
	 * earlier list and open the viewer state on index 0. A missing stream extra finishes the
	 * activity; another action is only logged.
	 */
	private void handleIntent(Intent intent) {
		String action = intent.getAction(); // 传递来的action串如android.intent.action.SEND
		// 单个图片的处理
		if (action.equals(Intent.ACTION_SEND)) {
			photoItems.clear();
			Uri uri = (Uri) intent.getParcelableExtra(Intent.EXTRA_STREAM);// 这里为图片的uri地址
			Log.i("Car_SendPhotoActivity", "uri = " + uri);
			if (uri == null) {
				Log.e("Car_SendPhotoActivity", "can not get uri");
				finish();
				return;
			}
			addPhotoFromUri(uri);
			if (photoItems.size() > 0) {
				showPhotoAt(0);
			}
			photoAdapter.notifyDataSetChanged();
		} else if (action.equals(Intent.ACTION_SEND_MULTIPLE)) {
			// 多个图片分享
			photoItems.clear();
			ArrayList<Uri> array = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
			if (array == null) {
				Log.e("Car_SendPhotoActivity", "can not get uris");
				finish();
				return;
			}
			for (Uri uri : array) {
				addPhotoFromUri(uri);
				// The limit check runs after each add, so only URIs that became photos count
				// toward the nine; the rest are dropped with a toast.
				if(photoItems.size() == 9){
					Toast.makeText(SendPhotoActivity.this, getString(R.string.msg_input_photo_limit_count9), Toast.LENGTH_SHORT).show();
					break;
				}
			}
			if (photoItems.size() > 0) {
				showPhotoAt(0);
			}
			photoAdapter.notifyDataSetChanged();
		} else {
			Log.e("Car_SendPhotoActivity", "wrong action, finish");
		}
	}

	private void addPhotoFromUri(Uri uri) {
		// A content URI is resolved through the MediaStore DATA column to a file path; if no path
		// is found the scheme stays content and nothing is added.
		String scheme = uri.getScheme();
		if ("content".equals(scheme)) {
			Cursor cursor = getContentResolver().query(uri, new String[] {MediaStore.Images.Media.DATA}, null, null, null);
			if (cursor != null) {
				int column = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
				if (column >= 0 && cursor.moveToFirst() && cursor.getString(column) != null) {
					uri = Uri.fromFile(new File(cursor.getString(column)));
					scheme = uri.getScheme();
				}
				cursor.close();
			}
		}
		if ("file".equals(scheme)) {
			String fileName = uri.getPath();
			Log.i("Car_SendPhotoActivity", "fileName = " + fileName);
			File file = new File(fileName);
			// Files under the app's own data directory are refused, so a share intent cannot pull
			// private app files into a post.
			if (isInAppDataDir(file)) {
				Log.w("Car_SendPhotoActivity", "ignore file in app data dir: " + fileName);
				return;
			}
			if (file.exists()) {
				BrowserItem fi = new BrowserItem(file.getName(), false);
				formatFileSize(file.getPath());
				fi.size = file.length();
				fi.lastModified = file.lastModified();
				fi.selected = false;
				fi.dirPath = file.getParent() + "/";
				fi.fileType = MediaType.getFileType(file.getName());
				Log.i("Car_SendPhotoActivity", "fi = " + fi.toString());
				// Only files MediaType classifies as PHOTO are added; other existing files are
				// skipped.
				if(fi.fileType == MediaType.PHOTO){
					photoItems.add(fi);
				}
			}
			
			// 解析照片信息
			try{
				
				// EXIF is read for every file URI; any exception, such as an unreadable file, is
				// caught and only printed, so the photo list is unaffected.
				ExifInterface exif = new ExifInterface(fileName);
		        String strLongitude = exif.getAttribute(ExifInterface.TAG_GPS_LATITUDE);
		        String strLatitude = exif.getAttribute(ExifInterface.TAG_GPS_LONGITUDE);
		        String coordType = exif.getAttribute(ExifInterface.TAG_GPS_PROCESSING_METHOD);
		        Log.d("Car_SendPhotoActivity", "latitude:" + strLongitude + " longitude:" + strLatitude + " coordType:" + coordType);
		        float[] latLong = new float[2];
				if(exif.getLatLong(latLong)){
					LatLng sourceLatLng = new LatLng(latLong[0], latLong[1]);
			
					// Coordinates tagged with the GPS processing method are converted from GPS to
					// the Baidu map coordinate system before the reverse geocode request; others
					// are sent as read.
					if("GPS".equals(coordType)){
						CoordinateConverter converter = new CoordinateConverter();
						converter.from(CoordinateConverter.CoordType.GPS);
						converter.coord(sourceLatLng);
						sourceLatLng = converter.convert();
					}
					// The result arrives later in onGetReverseGeoCodeResult, which fills the POI
					// list and location text.
					mGeoCoder.reverseGeoCode(new ReverseGeoCodeOption().location(sourceLatLng));
		        }
			} catch(Exception e){
				e.printStackTrace();
			}
	        
		}
	}
	
	private boolean isInAppDataDir(File file) {
		try {
			// Canonical paths resolve symbolic links and ".." parts before comparing; the
			// separator suffix keeps a sibling directory whose name only starts with the data dir
			// name from matching.
			String dataDir = new File(getApplicationInfo().dataDir).getCanonicalPath();
			String path = file.getCanonicalPath();
			return path.equals(dataDir) || path.startsWith(dataDir + File.separator);
		} catch (IOException e) {
			// If either path cannot be resolved the file is treated as inside the data dir and
			// ignored.
			return true;
		}
	}
	
	/**
	 * Recycles bitmaps evicted from thumbnailCache, except the shared default thumbnail, which any
	 * number of cache entries can reference at once.
	 */
	class BitmapRecycler implements LruCache.EvictionListener {

		@Override
		public void onEvicted(Object bitmap) {
			try{
				if (bitmap != null && bitmap instanceof Bitmap && bitmap != ThumbnailDecoder.defaultThumbnail) {
					((Bitmap)bitmap).recycle();
				}
			}catch(Exception e){
			}
		}
	}	
	
	private class DoubleTapListener extends GestureDetector.SimpleOnGestureListener {    
		  
	    @Override  
	    public boolean onDoubleTap(MotionEvent e) {
	    	  Log.i("Car_SendPhotoActivity", "mImageView.getScale() = " + imageView.getScale());
	        // Double tap toggles between scale 1 and a 2x zoom, animated with 500 passed as the
	        // duration.
	        if (imageView.getScale() == 1f) {  
	        	imageView.animateZoomIn(2f,500f);  
	        }  
	        else {  
	        	imageView.animateZoomOut(1f,500f);  
	        }
	        return super.onDoubleTap(e);  
	    }
	} 

	/**
	 * 根据文件获取对应的缩略图
	 */
	private Bitmap loadThumbnail(final Context context, final BrowserItem fi, Handler handler) {
		Bitmap bitmap = null;
		synchronized (thumbnailCache) {
			bitmap = thumbnailCache.getEntry(fi.getPath());
			int fileType = fi.fileType;
			if (bitmap == null) {
				BitmapDecodeTask task = new BitmapDecodeTask(context, fi, handler);
				if (decodeThread != null && !decodeThread.hasTask(task)) {
					decodeThread.addTask(task);
				}

				if (fileType == MediaType.PHOTO) {
					String file = fi.getMediaPath();
					String fileName = fi.getPath();
					bitmap = MediaLoader.getInstance().getThumbnail(file, fileName,	MediaLoader.TYPE_THUMBNAIL);						
				}
			} 
			return bitmap;
		} // end synchronized
	}


	/**
	 * Decodes one photo at screen resolution on the decode thread. filePath, from getDecodePath,
	 * is what is decoded; cacheKey, from getPath, is both the cache key and the message payload.
	 */
	private class BitmapDecodeTask implements DecodeTask, QueueTask {
		public String filePath;
		public BrowserItem photoItem;
		public Handler handler;
		public String cacheKey;

		public BitmapDecodeTask(Context context, BrowserItem fi, Handler handler) {
			this.photoItem = fi;
			this.handler = handler;
			this.filePath = fi.getDecodePath();
			this.cacheKey = fi.getPath();
		}

		/**
		 * 判断当前任务与将要添加进的队列中的任务是否相同
		 */
		@Override
		public boolean isSameTask(DecodeTask args) {
			boolean res = false;
			if (args instanceof BitmapDecodeTask) {
				BitmapDecodeTask task = (BitmapDecodeTask) args;
				res = cacheKey.equals(task.cacheKey);
			}
			return res;
		}

		/**
		 * 解码图片并放入缓存
		 */
		@Override
		public void execute() {
			postStatus(1002);

			Bitmap bitmap = null;
			if (photoItem.fileType == MediaType.PHOTO) {
				bitmap = ThumbnailDecoder.decode(-1, maxPixels, filePath);
			}

			if(bitmap == null){
				bitmap = ThumbnailDecoder.defaultThumbnail;
			} 			
			synchronized (thumbnailCache) {
				thumbnailCache.putEntry(cacheKey, bitmap);
			} // end synchronized	

			postStatus(1003);
		}

		/**
		 * Each status is a new Message whose obj is the cache key, which the handler compares with
		 * photo paths.
		 */
		private void postStatus(int status) {
			if (handler != null) {
				Message msg = new Message();
				msg.what = status;
				msg.obj = cacheKey;
				handler.sendMessage(msg);
			}
		}

		/**
		 * 不需要实现
		 */
		@Override
		public void cancel() {
		}
	}
	
    /**
     * Grid positions equal photoItems indexes because the adapter wraps the same list; a tap swaps
     * to the viewer at that index and rebuilds the menu.
     */
    private class PhotoItemClickListener implements AdapterView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			gridContainer.setAnimation(AnimationUtils.loadAnimation(SendPhotoActivity.this, R.anim.fragment_exit_left));
			imageContainer.setAnimation(AnimationUtils.loadAnimation(SendPhotoActivity.this, R.anim.fragment_enter_left));
			imageContainer.setVisibility(View.VISIBLE);
			gridContainer.setVisibility(View.GONE);
			showPhotoAt(position);
			invalidateOptionsMenu();
		}
    }
}
