/*
 * An EditText that shows a clear icon at its right edge while it holds text, and empties the field
 * when a touch ends over that icon. init, run by every constructor, loads the drawable and adds a
 * TextWatcher that calls updateClearIcon after each change. The icon therefore follows the text,
 * including the setText("") done by a clear tap.
 */
package com.car.control.carlife;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.EditText;

import cn.carassist.carcloud.R;

public class EditTextWithDel extends EditText {
	private Drawable clearIcon;
	private Context context;

	public EditTextWithDel(Context context) {
		super(context);
		this.context = context;
		init();
	}

	public EditTextWithDel(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		init();
	}

	public EditTextWithDel(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
		init();
	}
	
	/**
     * 更新清除图标的显示状态
     */
    private void updateClearIcon() {
        if (length() > 0) {
            setCompoundDrawablesWithIntrinsicBounds(null, null, clearIcon, null);
        } else {
            setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
        }
    }

    /**
     * 改写onTouch事件，判断点击范围
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean isClearClick = false;
        if (event.getAction() == MotionEvent.ACTION_UP) {
            // The icon lies between the plain right padding and the total right padding, which
            // adds the compound drawable. For example, with width 400, padding 10, a 40-pixel icon
            // and no drawable padding, x between 350 and 390 clears.
            if (event.getX() > getWidth() - getTotalPaddingRight() &&
                    event.getX() < getWidth() - getPaddingRight()) {
                isClearClick = true;
            }
            if (isClearClick) {
                setText("");
            }
        }
        // Normal EditText touch handling still runs after a clear.
        return super.onTouchEvent(event);
    }

    @Override
    protected void finalize() throws Throwable {
    	super.finalize();
    }

	private void init() {
		// 图片加载
        clearIcon = context.getResources().getDrawable(R.drawable.search_clear_unable);
        addTextChangedListener(new TextWatcher() {
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void afterTextChanged(Editable s) {
                updateClearIcon();
            }
        });
        // Text set from XML by the super constructor came before the watcher existed, so the icon
        // state is set once here.
        updateClearIcon();

	}
}
