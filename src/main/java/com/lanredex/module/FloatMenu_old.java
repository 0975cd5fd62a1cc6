/*
 * Builds a floating menu button in code: a LinearLayout with one fixed 100 px Button, added to its
 * own WindowManager window and opening a FloatMenuView on tap. init keeps one shared instance.
 * show does all of its work on the main thread: it builds the UI once, adds the window, snaps it
 * to the nearer side edge, and schedules a fade. A drag only starts after the finger leaves a
 * one-button-sized zone around the press point. A release after a drag slides the window back to
 * an edge with a timer. hide only hides the layout; the window stays added for a later show.
 */
package com.lanredex.module;

import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.lanredex.GMInterface;
import com.lanredex.Res;
import com.lanredex.comm;
import com.lanredex.view.FloatMenuView;

import java.util.Timer;
import java.util.TimerTask;

/*
* 悬浮按钮
* */
public class FloatMenu_old {
    /**
     * Shared instance returned by init; later init calls ignore their context.
     */
    private static FloatMenu_old _this;
    private final Context mContext;
    private WindowManager.LayoutParams mWMParams;
    private LinearLayout mUIMainLayout;
    private Button mbtnMain;
    private WindowManager mWindowManager;
    /**
     * Fixed button size in px; the window width, the half-hide offset and the right-edge check all
     * use btnWidth rather than a measured width.
     */
    private int btnWidth= 100;
    private int btnHeight= 100;
    private boolean isOpen=false;
    /**
     * True while the button is faded and half off the edge; StaticMode sets it and a touch clears
     * it.
     */
    private boolean isTranslucent=false;
    private enum  ENMove {Left,Right}
    /**
     * Side of the last slide; it picks the direction of the half-hide and of its undo.
     */
    private ENMove _ENMove=ENMove.Left;

    public FloatMenu_old(Context context) {
        mContext = context;
    }

    public static FloatMenu_old init(Context context) {
        if (_this == null) {
            _this = new FloatMenu_old(context);
        }
        return _this;
    }

    /**
     * Default spot is x 0, y 100 from the top-left corner.
     */
    public void show() {show(0,100);   }

    public void show(final int x, final int y) {
        // The re-show check runs on the main thread as well, so it sees the layout built by an
        // earlier posted show.
        comm.postMainThread(new GMInterface.MainTheardCallback() {
            @Override
            public void run() {
                // A later show only makes the built layout visible again and restarts the fade
                // countdown; x and y then have no effect.
                if(mUIMainLayout!=null){
                    mUIMainLayout.setVisibility(View.VISIBLE);
                    StaticMode();
                    return;
                }
                mWindowManager = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
                mWMParams = new WindowManager.LayoutParams();
                // These params are updated in place by dragging and sliding.
                mWMParams.type = 1999;
                mWMParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
                mWMParams.format = PixelFormat.TRANSLUCENT;
                // The window width is the fixed button width, not WRAP_CONTENT.
                mWMParams.width = btnWidth;
                mWMParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
                mWMParams.gravity = Gravity.TOP | Gravity.LEFT ;  // 调整悬浮窗口至左上角
                mWMParams.alpha=1f;
                mWMParams.x = x;
                mWMParams.y = y;
                mWMParams.windowAnimations = Res.style(mContext,"view_anim");
                initUI();
                mWindowManager.addView(mUIMainLayout, mWMParams);
                edgeViscosity();
                StaticMode();
            }
        });

    }

    /**
     * Needs an earlier show to have built the layout; the window itself is not removed.
     */
    public void hide(){
         mUIMainLayout.setVisibility(View.GONE);
    }

    @SuppressLint({"NewApi", "ClickableViewAccessibility"})
    private void initUI() {
        //菜单背景色
        mUIMainLayout = new LinearLayout(mContext);
        LinearLayout.LayoutParams layoutParam= new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        mUIMainLayout.setOrientation(LinearLayout.HORIZONTAL);
        mUIMainLayout.setLayoutParams(layoutParam);
        mUIMainLayout.setBackgroundResource(Res.drawable(mContext,"sdk_floatmenubg"));

         //菜单按钮
        mbtnMain= new Button(mContext);
        mbtnMain.setBackgroundResource(Res.drawable(mContext,"sdk_float_menu_logo"));
        RelativeLayout.LayoutParams layoutParam2= new RelativeLayout.LayoutParams(btnWidth, btnHeight);
        mbtnMain.setLayoutParams(layoutParam2);
        mbtnMain.setOnTouchListener(new View.OnTouchListener(){
            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch(View view, MotionEvent event) {

                // StaticMode already ran in show, so this task exists before any touch can arrive.
                _TimerTask_StaticMode.cancel();
                // A touch on the faded button brings it back to full opacity over 500 ms and
                // slides it back in over 10 ms.
                if(isTranslucent){
                    AlphaAnimation alphaAnimation = new AlphaAnimation(0.5f, 1.0f);
                    alphaAnimation.setDuration(500);
                    alphaAnimation.setFillAfter(true);
                    mbtnMain.startAnimation(alphaAnimation);

                    ObjectAnimator animator;
                    if(_ENMove==ENMove.Left)
                        animator= ObjectAnimator.ofFloat(mUIMainLayout,"translationX", -(btnWidth/2), 0);
                        else
                        animator= ObjectAnimator.ofFloat(mUIMainLayout,"translationX", (btnWidth/2), 0);

                   animator.setDuration(10);
                    animator.start();
                    isTranslucent=false;

                }
                switch (event.getAction()) {
                    case MotionEvent.ACTION_UP:
                        if(ismove == true) edgeViscosity();
                        // Returning true after a drag consumes the up event, so the click listener
                        // does not fire.
                        return ismove;
                    case MotionEvent.ACTION_DOWN:
                        // Stores the press point that the tap threshold below is measured from.
                        oldx =(int) event.getRawX();
                        oldy=(int)event.getRawY();
                        ismove=false;
                        break;
                    case MotionEvent.ACTION_MOVE:
                        if(isOpen==true) return false;
                        int measuredWidth=  mbtnMain.getMeasuredWidth();
                        int measuredHeight=  mbtnMain.getMeasuredHeight();
                        int x =(int) event.getRawX();
                        int y=(int) event.getRawY();
                        // Until a drag starts, moves smaller than one button size on both axes
                        // count as a tap. Example: with a 100 px button, a 60 px move is ignored
                        // and a 120 px move starts the drag.
                        if(!ismove && Math.abs(x-oldx) <=measuredWidth && Math.abs(y-oldy) <=measuredHeight) return false;
                        // Centres the button under the finger in screen coordinates. Example:
                        // finger at 300,400 with a 100 px button puts the window at 250,350.
                        mWMParams.x = x-measuredWidth/2;
                        mWMParams.y = y-measuredHeight/2;
                        mWindowManager.updateViewLayout(mUIMainLayout, mWMParams);
                        ismove=true;
                        // Consumes each move once dragging has started.
                        return true;
                    default: break;
                }

                 return false;
            }
        });
        mbtnMain.setOnClickListener(mbtnMainOnClick);
        mUIMainLayout.addView(mbtnMain);

    }

    /**
     * Press point of the current gesture, in raw screen pixels.
     */
    private int oldx=0;
    private int oldy=0;
    /**
     * True once the current gesture has passed the tap threshold and moved the window.
     */
    private boolean ismove=false;

    private View.OnClickListener mbtnMainOnClick= new View.OnClickListener() {
            @Override
            public void onClick(View v){
                // Hides the button while the menu view is open.
                hide();
                new FloatMenuView(_this.mContext);
            }
    };

  // ----------------------------边缘拖拽效果--------------------------
    private Timer mEdgeMoveTimer;
    private int EdgeMoveSpeed =0;

   /**
    * Waits 500 ms, then slides toward whichever side is nearer, comparing the window's left x with
    * half the screen width. Example: on a 1080 px screen, x 400 slides left to 0.
    */
   private void edgeViscosity(){
          // 移到边缘
          DisplayMetrics metrics = new DisplayMetrics();
          mWindowManager.getDefaultDisplay().getMetrics(metrics);
          final int screenWidth=metrics.widthPixels;
          // No snap when the button lies past the right edge by more than its width; at or left of
          // x = 0 the slide puts it at 0 and schedules the fade.
          if(mWMParams.x - btnWidth >= screenWidth) return;
          new Handler().postDelayed(new Runnable() {
              @Override
              public void run() {
                        // The position is read after the delay, so a drag made within those 500 ms
                        // decides the side.
                        if(mWMParams.x <= screenWidth/2)  moveEdge(ENMove.Left,0);
                        else moveEdge(ENMove.Right,screenWidth);
              }
          }, 500);
     }

     /**
      * Replaces any running slide with a 30 ms timer. Its ticks run on the main thread and step x
      * by a fixed speed; the last step lands exactly on endX, then the timer stops and the fade is
      * scheduled.
      */
     private void moveEdge(ENMove enMove,int endX){
         _ENMove=enMove;
         // Speed is 12/30 of the distance left at the start. Example: rightward from 700 toward
         // 1080 it is 152, giving 852, then 1004, then past 1070, which lands on 1080.
         if(enMove==ENMove.Left) EdgeMoveSpeed=mWMParams.x*12/30;
         else EdgeMoveSpeed=(endX-mWMParams.x)*12/30;
         if(mEdgeMoveTimer!=null){
             mEdgeMoveTimer.cancel();
             mEdgeMoveTimer=null;
         }
         mEdgeMoveTimer =new Timer();
         mEdgeMoveTimer.schedule(new TimerTask() {
             @Override
             public void run() {
                 comm.postMainThread(new GMInterface.MainTheardCallback() {
                     @Override
                     public void run() {
                         switch(enMove){
                             case  Left: {
                                 mWMParams.x-= EdgeMoveSpeed;
                                 // Any x under 10 is treated as arrived and set to 0.
                                 mWMParams.x=mWMParams.x<10?0:mWMParams.x;
                                 mWindowManager.updateViewLayout(mUIMainLayout, mWMParams);
                                 if(mWMParams.x<=0){
                                     if(mEdgeMoveTimer!=null){
                                         mEdgeMoveTimer.cancel();
                                     }
                                     mEdgeMoveTimer=null;
                                     StaticMode();
                                 }
                             }
                             break;
                             default:{
                                 mWMParams.x+= EdgeMoveSpeed;
                                 // Any step past endX minus 10 lands exactly on endX, which the
                                 // check below then treats as arrival.
                                 mWMParams.x=mWMParams.x > endX-10?endX:mWMParams.x;
                                 mWindowManager.updateViewLayout(mUIMainLayout, mWMParams);
                                 if(Math.abs(mWMParams.x-endX) <2){
                                     if(mEdgeMoveTimer!=null)
                                     mEdgeMoveTimer.cancel();
                                     mEdgeMoveTimer=null;
                                     StaticMode();
                                 }
                             }
                             break;
                         }
                     }
                 });
             }
         },0,30);
    }

    /**
     * Pending fade task; the touch listener cancels it so the button stays opaque while in use.
     */
    private TimerTask _TimerTask_StaticMode;
    private Timer mStaticModeTimer;
    /**
     * After 3 s the button fades to half opacity over 2 s, and the layout shifts half the button
     * width toward the _ENMove side over 1 s; nothing is scheduled while already faded.
     */
    private void StaticMode(){
        if(isTranslucent) return;
        _TimerTask_StaticMode=new TimerTask() {
            @Override
            public void run() {
                comm.postMainThread(new GMInterface.MainTheardCallback() {
                    @Override
                    public void run() {
                        // Skips the work if the button is already faded when the task reaches the
                        // main thread.
                        if(isTranslucent) return;
                        AlphaAnimation alphaAnimation = new AlphaAnimation(1.0f, 0.5f);
                        alphaAnimation.setDuration(2000);
                        // Keeps the half opacity after the animation ends, until a touch animates
                        // it back.
                        alphaAnimation.setFillAfter(true);
                        mbtnMain.startAnimation(alphaAnimation);

                        ObjectAnimator animator;
                        if(_ENMove==ENMove.Left)
                        animator= ObjectAnimator.ofFloat(mUIMainLayout,"translationX", 0, -(btnWidth/2));
                        else
                        animator= ObjectAnimator.ofFloat(mUIMainLayout,"translationX", 0, (btnWidth/2));

                         animator.setDuration(1000);
                         animator.start();
                         isTranslucent=true;
                    }
                });
            }
        };
        // Fades 3 s after the last touch or slide; a new call drops the fade still pending.
        if(mStaticModeTimer!=null) mStaticModeTimer.cancel();
        mStaticModeTimer=new Timer();
        mStaticModeTimer.schedule(_TimerTask_StaticMode,3000);
    }




}
