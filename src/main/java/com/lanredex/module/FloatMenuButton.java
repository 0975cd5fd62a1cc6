/*
 * Shows one draggable button in its own window added through WindowManager, and opens a
 * FloatMenuView when it is tapped. init keeps one shared instance. show inflates the layout once
 * and adds it on the main thread. edgeViscosity and moveEdge then slide the window to the nearer
 * side edge on a timer. StaticMode fades the button and pushes it half off that edge after a quiet
 * spell. A touch undoes the fade, drags the window by rewriting the shared layout params, and
 * re-snaps it on release. close cancels the timers and removes the window, so a later show starts
 * fresh.
 */
package com.lanredex.module;

import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.widget.ImageButton;

import com.lanredex.GMInterface;
import com.lanredex.Res;
import com.lanredex.comm;
import com.lanredex.view.FloatMenuView;

import java.util.Timer;
import java.util.TimerTask;

/*
* 悬浮按钮
* */
public class FloatMenuButton {
    protected Context mContext;
    /**
     * Shared instance returned by init; later init calls ignore their context.
     */
    private static FloatMenuButton _this;
    private String _name= "sdk_button_floatmenu";
    private String _view_anim= "view_anim";
    private View _view;
    /**
     * Static, so the first show fetches it once and every later show and close reuse it.
     */
    private static  WindowManager mWindowManager;
    private WindowManager.LayoutParams mWMParams;
    /**
     * True once the current gesture has dragged the window; reset on each ACTION_DOWN.
     */
    private boolean ismove=false;
    /**
     * When true, ACTION_MOVE returns early and the window is not dragged.
     */
    private boolean isOpen = false;
    private ImageButton _btnMain;
    private enum  ENMove {Left,Right}
    /**
     * Static flag for the faded, half-hidden state; StaticMode sets it, a touch or close clears
     * it.
     */
    private static boolean isTranslucent=false;
    // move
    private Timer mEdgeMoveTimer;
    /**
     * Pixels moved per 30 ms tick in the current slide, fixed at 12/30 of the starting distance,
     * so a slide takes about three ticks.
     */
    private int EdgeMoveSpeed =0;
    /**
     * Side of the last slide; it picks the direction of the half-hide and of its undo.
     */
    private ENMove _ENMove=ENMove.Left;
    private TimerTask _TimerTask_StaticMode;
    private Timer mStaticModeTimer;
    private ObjectAnimator animator;
    private AlphaAnimation alphaAnimation;

    protected  FloatMenuButton(Context context,String view_anim) {
        mContext = context;
        // An empty view_anim keeps the default style name.
        if(view_anim.equals("")==false) this._view_anim=view_anim;
    }

    /**
     * Call before show; the first call creates the instance with the default animation style.
     */
    public static FloatMenuButton init(Context context) {
        if (_this == null) {
            _this = new FloatMenuButton(context,"");
        }
        return _this;
    }

    /**
     * Default spot is x 0, y 100 from the top-left corner.
     */
    public void show() {show(0,100);   }

    /**
     * A second call only re-shows the existing view at its current place; x and y count only on
     * the first call after init or close.
     */
    public void show(int x, int y) {
        if(_view!=null){
            _view.setVisibility(View.VISIBLE);
            StaticMode();
            return;
        }
        _view =LayoutInflater.from(mContext).inflate(Res.layout(mContext,_name), null);

        if(mWindowManager == null){
            mWindowManager = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
        }
        mWMParams = new WindowManager.LayoutParams();
        // The view and these params are reused by every drag and slide.
        mWMParams.type = 1999;
        mWMParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        mWMParams.format = PixelFormat.TRANSLUCENT;
        mWMParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
        mWMParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        mWMParams.gravity = Gravity.TOP | Gravity.LEFT ;  // 调整悬浮窗口至左上角
        mWMParams.alpha= 1f;
        mWMParams.x = x;
        mWMParams.y = y;
        mWMParams.windowAnimations = Res.style(mContext,_view_anim);
        // Listeners are set here, before the posted addView puts the window on screen.
        btnMain_Event();
        comm.postMainThread(new GMInterface.MainTheardCallback() {
            @Override
            public void run() {
                mWindowManager.addView(_view, mWMParams);
                // Snaps the start position too, so show() at x 0 stays at 0 and then fades.
                edgeViscosity();
                StaticMode();
            }
        });

    }

    protected void close(){
        if(mWindowManager==null) return;
        if(_view==null) return;
        // A running slide or a pending fade would move the removed view.
        if(mEdgeMoveTimer!=null) mEdgeMoveTimer.cancel();
        mEdgeMoveTimer=null;
        if(mStaticModeTimer!=null) mStaticModeTimer.cancel();
        // Cleared so the next show starts opaque and StaticMode can schedule the fade again.
        isTranslucent=false;
        // Cleared so the next show inflates and adds the button again.
        final View view=_view;
        _view=null;
        comm.postMainThread(new GMInterface.MainTheardCallback() {
            @Override
            public void run() {
                // Uses the captured view because _view is already null by the time this runs.
                mWindowManager.removeViewImmediate(view);   //取消悬浮
            }
        });
    }

    @SuppressLint({"NewApi", "ClickableViewAccessibility"})
    protected  void btnMain_Event(){
        _btnMain =_view.findViewById(Res.Id(mContext,"btnMain"));
        _btnMain.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {

                // Any touch stops the pending fade; if the button is faded, it returns to full
                // opacity over 500 ms and slides back in over 10 ms.
                if(_TimerTask_StaticMode!=null)
                    _TimerTask_StaticMode.cancel();
                if(isTranslucent){
                    if(alphaAnimation!=null) alphaAnimation.cancel();
                    alphaAnimation = new AlphaAnimation(0.5f, 1.0f);
                    alphaAnimation.setDuration(500);
                    alphaAnimation.setFillAfter(true);
                    _btnMain.startAnimation(alphaAnimation);

                    if(animator!=null) animator.cancel();
                    if(_ENMove==ENMove.Left)
                        animator= ObjectAnimator.ofFloat(_view,"translationX", -(_view.getWidth()/2), 0);
                    else
                        animator= ObjectAnimator.ofFloat(_view,"translationX", (_view.getWidth()/2), 0);
                    animator.setDuration(10);
                    animator.start();
                    isTranslucent=false;
                }
                switch (event.getAction()) {
                    case MotionEvent.ACTION_UP:
                        if (ismove == true) edgeViscosity();
                        // Returning true after a drag consumes the up event, so onClick does not
                        // fire; a plain tap returns false and the click goes through.
                        return ismove;
                    case MotionEvent.ACTION_DOWN:
                        ismove = false;
                        break;
                    case MotionEvent.ACTION_MOVE:
                        if (isOpen) return false;
                        int x = (int) event.getRawX();
                        int y = (int) event.getRawY();
                        int measuredWidth = _btnMain.getMeasuredWidth();
                        int measuredHeight = _btnMain.getMeasuredHeight();
                        // Centres the button under the finger in screen coordinates, matching the
                        // top-left gravity. Example: finger at 300,400 with a 100 px button puts
                        // the window at 250,350.
                        mWMParams.x = x - measuredWidth / 2;
                        mWMParams.y = y - measuredHeight / 2;
                        mWindowManager.updateViewLayout(_view, mWMParams);
                        ismove = true;
                        break;
                    default:
                        break;
                }
                return false;
            }
        });
        _btnMain.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hides the button while the menu view is open; a later show makes it visible
                // again.
                _view.setVisibility(View.GONE);
                new FloatMenuView(_this.mContext);
            }
        });

    }

    /**
     * Waits 500 ms, then slides toward whichever side is nearer, comparing the window's left x
     * with half the screen width. Example: on a 1080 px screen, x 600 slides right toward 1080.
     */
    private void edgeViscosity(){
          // 移到边缘
        DisplayMetrics metrics = new DisplayMetrics();
        mWindowManager.getDefaultDisplay().getMetrics(metrics);
        final int screenWidth=metrics.widthPixels;
        // Skips the snap when the button lies fully past the right edge; at or left of x = 0 the
        // slide below puts it at 0 and schedules the fade.
        if(mWMParams.x - _btnMain.getWidth() >= screenWidth) return;
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                    // Closed during the wait.
                    if(_view==null) return;
                    if(mWMParams.x <= screenWidth/2)  moveEdge(ENMove.Left,0);
                    else moveEdge(ENMove.Right,screenWidth);
            }
        }, 500);
     }

    /**
     * Replaces any running slide with a 30 ms timer. Its ticks run on the main thread and step x
     * toward endX until it lands there, then stop the timer and schedule the fade.
     */
    private void moveEdge(ENMove enMove,int endX){
        _ENMove=enMove;
        // Example: leftward from x 500 the speed is 200, giving 300, then 100, then -100, which is
        // clamped to 0; the slide ends on the third tick.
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
                                mWMParams.x=mWMParams.x<10?0:mWMParams.x;
                                mWindowManager.updateViewLayout(_view, mWMParams);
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
                                mWindowManager.updateViewLayout(_view, mWMParams);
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
     * After 3 s the button fades to half opacity over 2 s, and the window shifts half its width
     * toward the _ENMove side over 1 s; nothing is scheduled while already faded.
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
                        alphaAnimation = new AlphaAnimation(1.0f,0.5f);
                        alphaAnimation.setDuration(2000);
                        // Keeps the half opacity after the animation ends, until a touch animates
                        // it back.
                        alphaAnimation.setFillAfter(true);
                        _btnMain.startAnimation(alphaAnimation);
                        if(_ENMove==ENMove.Left)
                            animator= ObjectAnimator.ofFloat(_view,"translationX", 0, -(_view.getWidth()/2));
                        else
                            animator= ObjectAnimator.ofFloat(_view,"translationX", 0, (_view.getWidth()/2));
                        animator.setDuration(1000);
                        animator.start();
                        isTranslucent=true;
                    }
                });
            }
        };
        // Fade starts after 3 s with no touch; a new call drops the fade still pending.
        if(mStaticModeTimer!=null) mStaticModeTimer.cancel();
        mStaticModeTimer=new Timer();
        mStaticModeTimer.schedule(_TimerTask_StaticMode,3000);
    }





}
