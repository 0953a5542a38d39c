/*
 * Builds a title bar from an inflated layout with a title, a left and a right button slot and a
 * progress bar, coloring it from XML attributes. Each set button call creates a fresh pressable
 * TitleItem and replaces whatever its slot held. With no listener given, the new button finishes
 * the host Activity. The show, hide and remove calls only change the visibility of a slot or the
 * progress bar, so a button stays until the next set call replaces it.
 */
package com.renvinix.znlib.widget;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.renvinix.znlib.R;
import com.renvinix.znlib.common.DisplayUtil;
import com.renvinix.znlib.common.MyLogger;

/**
 * 界面的 顶部 标题栏
 */
public class TitleView extends FrameLayout {

    private MyLogger logger = MyLogger.getLogger("TitleView");

    private Context mContext;
    
    /**
     * Slots that hold at most one button each; every set call clears its slot with removeAllViews
     * before adding the new button.
     */
    private LinearLayout mLeftContainer;
    private LinearLayout mRightContainer;
    private TextView mTitle;
    private ProgressBar mProgressBar;
    private int mBgColor;
    private int mTextColor; 
    private String mTitleStr;
    
    /**
     * Passed to setTextSize, so it is read as scaled pixels. Both values are applied to every
     * button the set methods create, except that setRightButtonColor takes its own text color.
     */
    private int fontSize = 16;                      //按钮字体大小
    private int fontColor = 0xffffffff;                     //按钮字体颜色
    
    public TitleView(Context context) {
        this(context, null);
    }
    
    
    public TitleView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * All three constructors end here. The layout is inflated with this view as the parent, so its
     * children attach directly and the lookups below search this view's own tree.
     */
    public TitleView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mContext = context;

        LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View mRoot = mInflater.inflate(R.layout.title_view, this);
        mLeftContainer = (LinearLayout) mRoot.findViewById(R.id.left_btn);
        mRightContainer = (LinearLayout) mRoot.findViewById(R.id.right_btn);
        mTitle = (TextView) mRoot.findViewById(R.id.title_text);
        mProgressBar = (ProgressBar) mRoot.findViewById(R.id.progress_bar);
        // Hidden here but made visible again by setTitle below, so after construction the title
        // shows even when no text attribute is given, with empty text in that case.
        mTitle.setVisibility(View.INVISIBLE);

        // The TypedArray must be recycled once its values are read, which is why title and colors
        // are copied into fields first.
        TypedArray typedArray = context.obtainStyledAttributes(attrs,
                R.styleable.TitleView, defStyle, 0);
        
        mTitleStr = typedArray.getString(R.styleable.TitleView_text_title);
        mBgColor = typedArray.getColor(R.styleable.TitleView_bg_color, 0xffA7000B);
        mTextColor = typedArray.getColor(R.styleable.TitleView_text_color, 0xffffffff);
        
        typedArray.recycle();
        
        this.setTitle(mTitleStr);
        
        // The background color goes on the inner container view from the layout rather than on
        // this FrameLayout itself.
        View container = findViewById(R.id.container);
        container.setBackgroundColor(mBgColor);
        mTitle.setTextColor(mTextColor);
    }

    /**
     * @param str
     * @param resId
     *            背景
     * @param leftBtnOnClickListener
     * 返回按钮事件，如果设置为null，则按钮默认为一 点 击 后 退 键，finish 本 身 activity 
     */
    public void setLeftButton(String str, int resId, OnClickListener leftBtnOnClickListener) {
        TitleItem btnLeft = new TitleItem(mContext);
        btnLeft.setEllipsize(TextUtils.TruncateAt.END);
        btnLeft.setTextSize(fontSize);
        btnLeft.setText(str);
        btnLeft.setTextColor(fontColor);
        
        btnLeft.setPadding(0, 0, 0, 0);
        
        // With a null listener the button finishes its host, and the cast requires the view's
        // Context to be an Activity; otherwise the click throws ClassCastException.
        if (leftBtnOnClickListener == null) {
            leftBtnOnClickListener = new OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((Activity) mContext).finish();
                }
            };
            btnLeft.setOnClickListener(leftBtnOnClickListener);
        }else {
            btnLeft.setOnClickListener(leftBtnOnClickListener);
        }
        
        // resId also takes codes besides real drawable ids. DRAWABLE.DEFAULT.ordinal() (1) is
        // swapped for R.drawable.back, while DRAWABLE.NONE.ordinal() (0) and -1 give a transparent
        // background. For example, setLeftButton("", 1, null) shows R.drawable.back with no text
        // and finishes the Activity on tap.
        if(resId == DRAWABLE.DEFAULT.ordinal()){
            resId = com.renvinix.znlib.R.drawable.back;
        }
        
        btnLeft.setLayoutParams(getLinearLayoutLayoutParams());
        if(resId == DRAWABLE.NONE.ordinal()){
            btnLeft.setBackgroundColor(Color.TRANSPARENT);
        }else if(resId != -1){
            btnLeft.setBackgroundResource(resId);
        }else{
            btnLeft.setBackgroundColor(Color.TRANSPARENT);
        }
        
        mLeftContainer.removeAllViews();
        mLeftContainer.addView(btnLeft);
    }

    /**
     * 隐藏 左边 按钮
     */
    public void hiddenLeftButton(){
        // INVISIBLE keeps the slot's space in the layout, unlike GONE; removeLeftButton below has
        // the same effect.
        mLeftContainer.setVisibility(View.INVISIBLE);
    }

    public void showLeftButton(){
        mLeftContainer.setVisibility(View.VISIBLE);
    } 

    /**
     * 隐藏 左边 按钮
     */
    public void removeLeftButton(){
        mLeftContainer.setVisibility(View.INVISIBLE);
    }
    
    /**
     * Same steps as setLeftButton, but only NONE (0) and -1 give a transparent background; there
     * is no DEFAULT mapping here, so any other value goes to setBackgroundResource as a drawable
     * id.
     */
    public void setRightButton(String str, int resId, OnClickListener rightBtnOnClickListener) {
        TitleItem btnRight = new TitleItem(mContext);
        btnRight.setEllipsize(TextUtils.TruncateAt.END);
        btnRight.setTextSize(fontSize);
        btnRight.setText(str);
        
        btnRight.setPadding(0, 0, 0, 0);
        btnRight.setTextColor(fontColor);
        if (rightBtnOnClickListener == null) {
            rightBtnOnClickListener = new OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((Activity) mContext).finish();
                }
            };
            btnRight.setOnClickListener(rightBtnOnClickListener);
        }else {
            btnRight.setOnClickListener(rightBtnOnClickListener);
        }
        
        if(resId == DRAWABLE.NONE.ordinal()){
            btnRight.setBackgroundColor(Color.TRANSPARENT);
        }else if(resId != -1){
            btnRight.setBackgroundResource(resId);
        }else{
            btnRight.setBackgroundColor(Color.TRANSPARENT);
        }
        
        mRightContainer.removeAllViews();
        mRightContainer.addView(btnRight, getLinearLayoutLayoutParams());
    }
    
    
    /**
     * Variant whose right button always has a transparent background and takes its text color from
     * color, an ARGB int as setTextColor expects, instead of fontColor.
     */
    public void setRightButtonColor(String str, int color, OnClickListener rightBtnOnClickListener) {
        TitleItem btnRight = new TitleItem(mContext);
        btnRight.setEllipsize(TextUtils.TruncateAt.END);
        btnRight.setTextSize(fontSize);
        btnRight.setText(str);
        
        btnRight.setPadding(0, 0, 0, 0);
        btnRight.setBackgroundColor(Color.TRANSPARENT);
        btnRight.setTextColor(color);
        if (rightBtnOnClickListener == null) {
            rightBtnOnClickListener = new OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((Activity) mContext).finish();
                }
            };
            btnRight.setOnClickListener(rightBtnOnClickListener);
        }else {
            btnRight.setOnClickListener(rightBtnOnClickListener);
        }
        
        mRightContainer.removeAllViews();
        mRightContainer.addView(btnRight, getLinearLayoutLayoutParams());
    }
    
    /**
     * 隐藏 右边 按钮
     */
    public void hiddenRightButton(){
        mRightContainer.setVisibility(View.INVISIBLE);
    }

    /**
     * 显示 右边按钮
     */
    public void showRightButton(){
        mRightContainer.setVisibility(View.VISIBLE);
    } 
    
    /**
     * 隐藏 右边 按钮
     */
    public void removeRightButton(){
        mRightContainer.setVisibility(View.INVISIBLE);
    }

    public void showProgressBar(){
        mProgressBar.setVisibility(View.VISIBLE);
    }

    public void hideProgressBar(){
        mProgressBar.setVisibility(View.GONE);
    }
    
    /**
     * Builds a new params object on each call, so no two buttons share one: WRAP_CONTENT wide,
     * 40dp tall, with 8dp margins on both sides, each converted to pixels through
     * DisplayUtil.dip2px.
     */
    private LinearLayout.LayoutParams getLinearLayoutLayoutParams(){
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, DisplayUtil.dip2px(40));
        params.leftMargin = DisplayUtil.dip2px(8);
        params.rightMargin = DisplayUtil.dip2px(8);
        
        return params;
    }
    
    public void setTitle(String title) {
        mTitle.setVisibility(View.VISIBLE);
        mTitle.setText(title);
    }

    public void setTitle(int titleRes) {
        mTitle.setVisibility(View.VISIBLE);
        mTitle.setText(titleRes);
    }
    
    /**
     * 标题 按钮 ，提供 于 点 击 效果 
     */
    private class TitleItem extends Button{

        /**
         * True from ACTION_DOWN until the finger lifts, the gesture is cancelled or the finger
         * slides out of bounds; draw reads it to decide on the pressed highlight.
         */
        private boolean isDown = false;
        private Paint mPaint = new Paint();
        
        public TitleItem(Context context) {
            super(context);
        }
        
        @Override
        public void draw(Canvas canvas){
            
            // The highlight is painted before super.draw, so the button's own background and text
            // are drawn over it; it shows only through a transparent background, such as the one
            // NONE or -1 give.
            if(isDown){
                canvas.save();
                mPaint.setColor(Color.parseColor("#88f3f3f3"));
                RectF rect = new RectF(0, 0, getWidth(), getHeight());
                canvas.drawRoundRect(rect, DisplayUtil.dip2px(5), DisplayUtil.dip2px(5), mPaint);
                canvas.restore();
            }
            
            super.draw(canvas);
        }
        
        @Override
        public boolean onTouchEvent(MotionEvent event) {
            int action = event.getAction();
            switch(action){
                case MotionEvent.ACTION_DOWN://按下
                    isDown = true;
                    this.invalidate();
                    break;
                case MotionEvent.ACTION_UP://抬起
                case MotionEvent.ACTION_CANCEL:
                    isDown = false;
                    // The flag clears at once, but the redraw that drops the highlight is
                    // scheduled 200 ms later.
                    this.postInvalidateDelayed(200);
                    break;
                case MotionEvent.ACTION_MOVE://滑动
                    int eventX = (int) event.getX();
                    int eventY = (int) event.getY();
                    
                    // Local coordinates are tested against the bounds widened by 30px on every
                    // side, so a small drift past the edge keeps the highlight.
                    if(!pointInView(eventX, eventY, 30)){
                        isDown = false;
                        this.postInvalidateDelayed(0); 
                    }
                    
                    break;
                default:
                    break;
            }
            
            
            // Returning the superclass result keeps Button's normal press and click handling, so
            // the OnClickListener still fires.
            return super.onTouchEvent(event);
        }
        
        /**
         * 判断是否在 按钮 区域内 
         * @param x
         * @param y
         * @param slop
         * @return
         */
        public boolean pointInView(float x, float y, float slop){
            // Coordinates are relative to the view. For a 100px-wide view with slop 30, x passes
            // from -30 up to but not including 130.
            return x >= -slop
                    && y >= -slop
                    && x < ((this.getRight() - this.getLeft()) + slop)
                    && y < ((this.getBottom() - this.getTop()) + slop);
        }
    }
    
    
    /**
     * Only the ordinals are used: NONE is 0 and DEFAULT is 1, compared against the resId arguments
     * of the button setters.
     */
    public enum DRAWABLE{
        NONE,
        DEFAULT
    }
    
    /**
     * 左边 按钮 点 击 监听
     */
    public interface OnLeftButtonClickListener { 
        public void onClick(View v);
    }
    
    /**
     * 右边 按钮 点击 监听
     */
    public interface OnRightButtonClickListener { 
        public void onClick(View v);
    }
}
