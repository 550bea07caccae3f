/*
 * Hosts two child panes in one pager page, one for files on the phone and one for cloud storage,
 * and a radio group that switches between them with enter and exit animations. All three
 * constructors inflate the same layout through setupViews. Options menu and back-key handling go
 * to the phone-files pane only while it is visible. Otherwise they return false. Each switch
 * invalidates the activity's options menu so the menu is rebuilt for whichever pane is now shown.
 */
package com.car.control;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.animation.AnimationUtils;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import cn.carassist.carcloud.R;

public class AlbumView extends IPagerView {

    /**
     * Both panes are looked up once from the inflated layout and kept for the switch listener and
     * the menu and back delegation.
     */
    private PhoneFilesView phoneFiles;
    private CloudStorageView cloudStorage;

    public AlbumView(Context context) {
        super(context);
        setupViews(context);
    }

    /**
     * Inflates the album layout directly into this view, so the child lookups below only work
     * after the inflate call.
     */
    private void setupViews(Context context) {
        final LayoutInflater inflater = (LayoutInflater) getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.album_view, this);
        phoneFiles = (PhoneFilesView)findViewById(R.id.album_itemlist);
        cloudStorage = (CloudStorageView)findViewById(R.id.album_container);

        RadioGroup radioGrop = (RadioGroup)findViewById(R.id.album_radio_group);
        RadioButton startButton = (RadioButton)findViewById(R.id.album_cloud_store);
        // The button is checked before the listener is registered, so this first selection does
        // not run the switch code. The panes start with whatever visibility the layout gives them.
        startButton.setChecked(true);
        radioGrop.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // In each case the outgoing pane gets the exit animation and the incoming pane
                // gets the enter animation before visibilities swap. The menu is then invalidated,
                // which needs the context to be an Activity or the cast throws.
                switch (checkedId) {
                    case R.id.album_native:
                        cloudStorage.setAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.fragment_exit_right));
                        phoneFiles.setAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.fragment_enter_right));
                        phoneFiles.setVisibility(VISIBLE);
                        cloudStorage.setVisibility(INVISIBLE);

                        break;
                    case R.id.album_cloud_store:
                        phoneFiles.setAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.fragment_exit_right));
                        cloudStorage.setAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.fragment_enter_right));
                        phoneFiles.setVisibility(INVISIBLE);
                        cloudStorage.setVisibility(VISIBLE);

                        break;
                }
                ((Activity) getContext()).invalidateOptionsMenu();
            }
        });
    }
    
    public AlbumView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupViews(context);
    }

    public AlbumView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setupViews(context);
    }

    @Override
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu) {
        // The short-circuit means the phone-files pane is never asked for a menu while the cloud
        // pane is showing. In that case no menu is reported.
        return phoneFiles.getVisibility() == VISIBLE && phoneFiles.createOptionsMenu(inflater, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return phoneFiles.getVisibility() == VISIBLE && phoneFiles.optionsItemSelected(item);
    }

    @Override
    public boolean handleBack() {
        // When the cloud pane is visible this returns false, leaving the back press to the caller.
        return phoneFiles.getVisibility() == VISIBLE && phoneFiles.handleBack();
    }

    @Override
    public String getTitle() {
        return getContext().getString(R.string.tab_album);
    }
}
