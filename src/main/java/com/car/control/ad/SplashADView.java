/*
 * Shows a splash ad: an image loaded from the ad's file, a skip label and the countdown badge from
 * the inflated ad layout. setADItem decodes the image on a new thread and posts the result to the
 * handler. It also passes the item to the badge, which uses it to decide whether a tap may skip. A
 * tap on the ad marks it clicked and reports it. A recharge link is handled by setting a shared
 * command and tapping the badge, which ends the countdown. Any other link is opened with a view
 * intent.
 */
package com.car.control.ad;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.carassist.carcloud.R;

import car.ad.AdItem;
import car.ad.AdManager;

/**
 * 开屏广告的自定义控件
 */
public class SplashADView extends RelativeLayout {
    /**
     * Created in the constructor, so it posts to the thread that built the view; loadBackground
     * relies on it to update the ImageView from that thread.
     */
    private Handler handler;
    private ImageView imageView;
    private TextView skipText;
    private ADCountTimeView countTimeView;
    private AdItem adItem;
    /**
     * Starts at 0 and only ever becomes 1, after the first tap on the ad.
     */
    private int clicked = 0;

    public SplashADView(Context context) {
        super(context);
        handler = new Handler();
        initViews();
    }

    public int getClicked() {
        return clicked;
    }


    public void setADItem(AdItem adItem) {
        this.adItem = adItem;
        // Decoding a file can be slow, so it runs off the calling thread; the item is read from
        // the field, so a later call to setADItem may change which file this thread loads.
        new Thread() {
            public void run() {
                loadBackground(Color.WHITE, SplashADView.this.adItem.filePath);
            }
        }.start();
        countTimeView.setADItem(this.adItem);
    }

    public void setSkipText(String skipText) {
        this.skipText.setText(skipText);
    }

    public void startCountdown(long millis, ADCountTimeView.CountdownListener listener) {
        countTimeView.startCountdown(millis, listener);
    }

    public SplashADView(Context context, AttributeSet attrs) {
        super(context, attrs);
        handler = new Handler();
        initViews();
    }

    private void initViews() {
        LayoutInflater inflate = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The layout must contain the three ids looked up below; the casts assume their view
        // types.
        inflate.inflate(R.layout.ad_view, this);
        countTimeView = (ADCountTimeView) findViewById(R.id.ad_count_time);
        imageView = (ImageView) findViewById(R.id.adview_image);
        skipText = (TextView) findViewById(R.id.skip_text);
        setOnClickListener(new OnClickListener(){
            @Override
            public void onClick(View v) {
                clicked = 1;
                AdManager.getInstance().reportPlay(adItem.adId,clicked);
                // Setting the shared command before the click lets the badge's click check pass,
                // so its listener gets onFinish at once.
                if(adItem.linkUrl.contains("adcmd=datacard_recharge")){
                    AdManager.adCommand = "adcmd=datacard_recharge";
                    countTimeView.performClick();//跳转流量充值
                }else {
                    Uri uri = Uri.parse(adItem.linkUrl);
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    // Needed so the activity can start when the view's context is not an activity.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    try {
                        getContext().startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        // no app opens the link (or there is none): the ad stays until its countdown ends
                    }
                }
            }
        });
    }



    public SplashADView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        handler = new Handler();
        initViews();
    }

    private void loadBackground(final int bgColor, final String fileName) {
        // decodeFile returns null when the file cannot be decoded, so the image is then cleared
        // and only the background color shows.
        final Bitmap bitmap = BitmapFactory.decodeFile(fileName);
        handler.post(new Runnable() {
            @Override
            public void run() {
                imageView.setBackgroundColor(bgColor);
                imageView.setImageBitmap(bitmap);
            }
        });
    }

}
