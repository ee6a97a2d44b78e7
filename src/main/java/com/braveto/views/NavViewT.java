/*
 * Custom navigation bar that inflates a layout into itself, reads its title, colors, icons, right
 * text and flags from XML attributes, and then sets up the child views to match. Both constructors
 * run inflate, then attribute reading, then view setup, because the setup reads the fields the
 * attributes fill. Clicks on the four buttons arrive at onClick, which maps the view id to a
 * NavBtnType and passes it to the listener set with setOnNavListener. Public setters change the
 * title, texts and visibility after construction.
 */
package com.braveto.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.braveto.R;
import com.braveto.utils.ScreenUtil;

public class NavViewT extends RelativeLayout implements View.OnClickListener {


	/**
	 * Identifies which of the four bar buttons was clicked; onClick maps each clickable view id to
	 * one value.
	 */
	public enum NavBtnType {
		LeftBtnIcon, LeftBtnTxt, RightBtnIcon, RightBtnTxt
	}

	public static interface OnNavListener {
		public void onClick(NavBtnType clickType);
	}

	private Context mContext;

	private View rootView;

	private TextView titleTxt;
	private TextView leftTxtBtn;

	private View leftIconBtn;
	private ImageView backIcon;

	private ImageView rightIconBtn;
	private TextView rightTxtBtn;
	private View divider;


	private String title;
	private float titleFontsize;
	private int titleColor;
	private String rightTxt;

	private int leftIconResId;
	private int rightIconResId;

	/**
	 * These defaults only hold when the bar is built without attributes; initAttrs replaces all
	 * three with false whenever an attribute is missing.
	 */
	private boolean hasLeftIcon = true;
	private boolean hasRightIcon = false;
	private boolean hasDivider = false;

	/**
	 * 导航栏按钮点击监听器
	 */
	private OnNavListener mListener;

	public NavViewT(Context context) {
		super(context);
		this.mContext = context;
		init(null);
	}

	public NavViewT(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.mContext = context;
		init(attrs);
	}

	private void init(AttributeSet attrs) {
		// With attachToRoot true, inflate returns the root passed in, so rootView is this bar and
		// the background color set later applies to the whole bar.
		rootView = LayoutInflater.from(mContext).inflate(R.layout.view_nav2,this,true);

		// Without attributes the fields keep their Java defaults: title null, font size 0, color
		// 0, icon ids 0 and no right text.
		if (attrs != null) {
			initAttrs(attrs);
		}
		initViews();
	}


	private void initAttrs(AttributeSet attrs) {
		// 获取自定义属性的参数数组
		TypedArray typArray = mContext.obtainStyledAttributes(attrs, R.styleable.Nav);
		// A missing attribute gives false here, which overrides the field default of true.
		hasLeftIcon = typArray.getBoolean(R.styleable.Nav_hasLeftIcon, false);
		hasRightIcon = typArray.getBoolean(R.styleable.Nav_hasRightIcon, false);

		title = typArray.getString(R.styleable.Nav_navTitle);
		// getDimension returns pixels, so the 15dp default is converted with dip2px to match;
		// initViews later applies the value as pixels.
		titleFontsize = typArray.getDimension(R.styleable.Nav_navTitleSize, ScreenUtil.dip2px(mContext, 15.0F));
		titleColor = typArray.getColor(R.styleable.Nav_navTitleColor, 0xffffffff);

		int backgroundColor = typArray.getColor(R.styleable.Nav_navBackground, 0xffffffff);
		rootView.setBackgroundColor(backgroundColor);

		// The default is the field's current value, which is 0 at this point.
		leftIconResId = typArray.getResourceId(R.styleable.Nav_navLeftIcon, leftIconResId);
		rightIconResId = typArray.getResourceId(R.styleable.Nav_navRightIcon, rightIconResId);
		// Null when the attribute is missing, which makes initViews hide the right text button.
		rightTxt = typArray.getString(R.styleable.Nav_navRightText);
		hasDivider = typArray.getBoolean(R.styleable.Nav_hasDivider, false);

		// Recycling returns the array to a shared pool, so it must come after the last read.
		typArray.recycle();
	}

	private void initViews() {
		titleTxt = findViewById(R.id.Nav_title_txt);

		leftTxtBtn = findViewById(R.id.Nav_left_txt);
		leftIconBtn = findViewById(R.id.Nav_left_icon);

		rightIconBtn = findViewById(R.id.Nav_right_icon);
		backIcon = findViewById(R.id.backIcon);
		rightTxtBtn = findViewById(R.id.Nav_right_txt_icon);

		divider = findViewById(R.id.Nav_divider);

		titleTxt.setText(title);
		titleTxt.setTextSize(TypedValue.COMPLEX_UNIT_PX, titleFontsize);
		titleTxt.setTextColor(titleColor);



		// The icon is set on backIcon, while visibility and clicks are handled on the leftIconBtn
		// view.
		if (hasLeftIcon) {
			backIcon.setImageResource(leftIconResId);
			leftIconBtn.setVisibility(View.VISIBLE);
		} else {
			leftIconBtn.setVisibility(View.GONE);
		}
		if (hasRightIcon) {
			rightIconBtn.setImageResource(rightIconResId);
			rightIconBtn.setVisibility(View.VISIBLE);
		} else {
			rightIconBtn.setVisibility(View.GONE);
		}

		if (hasDivider) {
			divider.setVisibility(View.VISIBLE);
		} else {
			divider.setVisibility(View.GONE);
		}

		if (rightTxt != null) {
			rightTxtBtn.setText(rightTxt);
			rightTxtBtn.setVisibility(View.VISIBLE);
		} else {
			rightTxtBtn.setVisibility(View.GONE);
		}

		// The left text button gets a listener but is never shown or hidden here, so its
		// visibility comes from the layout.
		leftIconBtn.setOnClickListener(this);
		rightIconBtn.setOnClickListener(this);
		rightTxtBtn.setOnClickListener(this);
		leftTxtBtn.setOnClickListener(this);
	}

	public void setOnNavListener(OnNavListener listener) {
		this.mListener = listener;
	}

	public void setLeftText(String s){
		leftTxtBtn.setText(s);
	}

	/**
	 * 导航栏中各个按钮的点击事件
	 */
	@Override
	public void onClick(View v) {
		// Dispatches on the clicked view's id; if no listener is set, the click is ignored.
		switch (v.getId()) {
			case R.id.Nav_left_icon:
				if (mListener != null) {
					mListener.onClick(NavBtnType.LeftBtnIcon);
				}
				break;

			case R.id.Nav_right_icon:
				if (mListener != null) {
					mListener.onClick(NavBtnType.RightBtnIcon);
				}
				break;

			case R.id.Nav_right_txt_icon:
				if (mListener != null) {
					mListener.onClick(NavBtnType.RightBtnTxt);
				}
				break;
			case R.id.Nav_left_txt:
				if (mListener != null) {
					mListener.onClick(NavBtnType.LeftBtnTxt);
				}
				break;
		}
	}

	/**
	 * 设置Nav的标题
	 * @param str
	 */
	public void setNavTitle(String str) {
		titleTxt.setText(str);
	}

	public void setNavTitle(int id) {
		titleTxt.setText(id);
	}



	/**
	 * Reuses the icon id read from the attributes, which is 0 if none was given.
	 */
	public void setLeftIcon(){
		backIcon.setImageResource(leftIconResId);
		leftIconBtn.setVisibility(View.VISIBLE);
	}

	public void setHideLeftIcon(){
		if(leftIconBtn!=null){
			leftIconBtn.setVisibility(View.GONE);
		}
	}
	public void setShowLeftIcon(){
		if(leftIconBtn!=null){
			leftIconBtn.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Despite the name, only the right text button is hidden; the right icon keeps its visibility.
	 */
	public void setHideRightIcon(){
		if(rightTxtBtn!=null){
			rightTxtBtn.setVisibility(View.GONE);
		}
	}
	/**
	 * Like setHideRightIcon, this acts only on the right text button.
	 */
	public void setShowRightIcon(){
		if(rightTxtBtn!=null){
			rightTxtBtn.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * 设置导航栏右边按钮是否可见
	 *
	 * @param isVisible
	 */
	public void setRightBtnVisible(boolean isVisible) {
		// INVISIBLE keeps the space of both right buttons in the layout, unlike GONE, so the title
		// does not shift when they disappear.
		if (isVisible) {
			rightIconBtn.setVisibility(View.VISIBLE);
			rightTxtBtn.setVisibility(View.VISIBLE);

		} else {
			rightIconBtn.setVisibility(View.INVISIBLE);
			rightTxtBtn.setVisibility(View.INVISIBLE);
		}
	}

	public void setRightTxtBtnEnable(boolean bool) {
		rightTxtBtn.setEnabled(bool);
	}

	/**
	 * Setting text always makes the right text button visible, even if it was hidden before.
	 */
	public void setRightTxt(String txt) {
		rightTxtBtn.setText(txt);
		rightTxtBtn.setVisibility(View.VISIBLE);
	}
}
