/*
 * Runs tasks on the caller's thread, on new threads, on one Timer thread for delays, or on a
 * one-thread scheduled pool for repeating work. Repeating tasks are keyed by a random int id in a
 * concurrent map so they can be cancelled singly or together, and entries stay in the map after
 * cancellation.
 */
package com.lorvelio.servernpc.Utils.Managers;

import com.google.common.collect.Maps;

import java.security.SecureRandom;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class SchedulerManager {

    private ScheduledExecutorService executorService;
    private Timer timer;
    private Map<Integer, ScheduledFuture> scheduledExecutorServices;

    public SchedulerManager(){
        this.executorService = Executors.newScheduledThreadPool(1);
        this.scheduledExecutorServices = Maps.newConcurrentMap();
        this.timer = new Timer();
    }

    /**
     * cancel(false) lets a run already in progress finish, whereas cancelTasks passes true to
     * interrupt it.
     */
    public void stopRunnables(){
        scheduledExecutorServices.values().forEach(future -> future.cancel(false));
    }

    /**
     * Starts at once with zero initial delay and repeats every time units; returns -1 only when
     * the random id is already taken.
     */
    public Integer runTaskTimer(Runnable runnable, long time, TimeUnit unit){
        int id = getID();
        if(!scheduledExecutorServices.containsKey(id)){
            ScheduledFuture scheduledFuture = executorService.scheduleAtFixedRate(runnable, 0, time, unit);
            scheduledExecutorServices.put(id, scheduledFuture);
            return id;
        }
        return -1;
    }

    /**
     * The scheduling itself happens on a new thread, so the id is returned before its future is
     * put in the map.
     */
    public Integer runTaskTimerAsync(Runnable runnable, long time, TimeUnit unit){
        int id = getID();
        if(!scheduledExecutorServices.containsKey(id)){
            new Thread(() -> {
                ScheduledFuture scheduledFuture = executorService.scheduleAtFixedRate(runnable, 0, time, unit);
                scheduledExecutorServices.put(id, scheduledFuture);
            }).start();
            return id;
        }
        return -1;
    }

    public void runTask(Runnable runnable){
        runnable.run();
    }

    /**
     * The delay is in milliseconds; this and runTaskLaterAsync share the one Timer thread, so a
     * slow task holds back the others.
     */
    public void runTaskLater(Runnable runnable, long timer){
        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                runnable.run();
            }
        };
        this.timer.schedule(timerTask, timer);
    }

    public void runTaskAsync(Runnable runnable){
        new Thread(runnable).start();
    }

    public void runTaskLaterAsync(Runnable runnable, long timer){
        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                runnable.run();
            }
        };
        this.timer.schedule(timerTask, timer);
    }

    public void cancelTasks(){

        if(scheduledExecutorServices.isEmpty()){
            return;
        }

        scheduledExecutorServices.forEach((id, future) -> {
            future.cancel(true);
        });

    }

    public void cancelTask(int id){

        if(!scheduledExecutorServices.containsKey(id)){
            return;
        }

        scheduledExecutorServices.get(id).cancel(false);

    }

    private int getID(){
        return new SecureRandom().nextInt();
    }

}
