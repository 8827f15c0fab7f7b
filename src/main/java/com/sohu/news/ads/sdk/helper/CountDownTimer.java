/*
 * Counts down on the handler's thread: start posts message 1, and each handled message either
 * calls onFinish once remaining is zero or below, or calls onTick with the current remaining
 * value, subtracts interval and posts itself again after interval. pause sets stopped and drops
 * queued messages, and start clears stopped and resumes from the stored remaining value. Example:
 * remaining 3000 and interval 1000 give ticks at 3000, 2000 and 1000, then onFinish one interval
 * after the last tick.
 */
package com.sohu.news.ads.sdk.helper;

import android.os.Handler;
import android.os.Message;

public abstract class CountDownTimer {
	   private final long interval;
	   private long remaining;
	   private boolean stopped = false;
	   
	   	public CountDownTimer(long remaining, long interval) {
	   		this.remaining = remaining;
	   		this.interval = interval;
	   	}

	   	public abstract void onFinish();
	   	
		public abstract void onTick(long remaining);
		   
	   public final synchronized void pause() {
	       stopped = true;
	       handler.removeMessages(1);
	   }

	   public final synchronized CountDownTimer start() {
	       stopped = false;
	       if (remaining <= 0) { 
	           onFinish();
	       } else {
	           handler.sendMessage(handler.obtainMessage(1));
	       }
	       return this;
	   }
	   /**
	    * @return 剩余是否可以有时间
	    * 
	    * */
	   public boolean hasTimeLeft() {
	       return remaining > 0;
	   }
	   /**
	    * 
	    * 取消计时器
	    * 
	    * */
	   public void cancel() {
	       handler.removeMessages(1);
	   }
	   /**
	    * 
	    * 剩余时间，循环执行
	    * 
	    * */
	   public void scheduleTick() {
	       // Adds a message on top of the handler's own chain, so calling this while the timer
	       // runs leaves two chains and remaining drops twice as fast.
	       handler.sendMessageDelayed(handler.obtainMessage(1), interval);
	   }

	   /**
	    * The no-argument Handler binds to the Looper of the thread that constructs this timer, so
	    * all callbacks run on that thread.
	    */
	   private Handler handler = new Handler() {
	       @Override
	       public void handleMessage(Message msg) {

	           synchronized(CountDownTimer.this) {
	               if (stopped)
	                   return;
	               if (remaining <= 0) { 
	                   stopped = true;
	                   onFinish();
	               } else {
	                   onTick(remaining);
	                   remaining = remaining - interval;
	                   sendMessageDelayed(obtainMessage(1), interval);
	               }
	           }
	       }
	   };	   
}
