/*
 * Tracks open activities and the set of activity classes already started, so navigation can refuse
 * to start a screen whose class is already recorded. A class enters the set when a start goes
 * ahead and leaves it only in removeActivity, so removeActivity must run when a tracked screen
 * goes away, or that class can never be started again. finishAllExcept closes every tracked screen
 * of another class, which is how the app swaps whole flows. State lives in one lazily created
 * shared instance.
 */
package app.base.ui.activity;

import android.app.Activity;
import android.content.Intent;

import com.base.main.sys.BaseApplication;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * 主页面维护器，处理页面的跳转和提前关闭
 */
public final class ActivityStack {

    public static ActivityStack instance;

    /**
     * Kept in insertion order, so startActivity uses the oldest entry as the launching context.
     */
    public List<Activity> activities = new ArrayList<>();

    /**
     * LinkedHashSet holds each class once. A class here blocks a second start of it until
     * removeActivity drops it.
     */
    public Set<Class> activityClasses = new LinkedHashSet<>();

    /**
     * 启动新页面
     *
     * @param cls     要启动的新页面类型
     * @return true-启动成功，false-启动失败，该页面已存在
     */
    public boolean startActivity(Intent intent, Activity activity, Class cls) {
        // Duplicate guard: the class is refused before any intent is built, and the caller sees
        // false.
        if (activityClasses.contains(cls)) {
            cls.toString();
            return false;
        }
        activityClasses.add(cls);
        // With no caller activity, the first tracked activity launches the screen.
        if (activity == null && !activities.isEmpty()) {
            Iterator<Activity> acts = activities.iterator();
            if (acts.hasNext()) activity = acts.next();
        }
        // No activity at all, so the screen starts from the application context, which needs
        // FLAG_ACTIVITY_NEW_TASK. The main action and launcher category make it start the way an
        // app launch does.
        if (activity == null) {
            intent.setClass(BaseApplication.instance, cls);
            intent.addCategory(Intent.CATEGORY_LAUNCHER);
            intent.setAction(Intent.ACTION_MAIN);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
            BaseApplication.instance.startActivity(intent);
        } else {
            activity.startActivity(intent.setClass(activity, cls));
        }
        return true;
    }

    /**
     * Same duplicate guard as startActivity, but act must be non-null, and the result returns to
     * act under requestCode.
     */
    public boolean startActivityForResult(Intent i, Activity act, Class<?> cls, Integer requestCode) {
        if (activityClasses.contains(cls)) {
            cls.toString();
            return false;
        }
        activityClasses.add(cls);
        act.startActivityForResult(i.setClass(act, cls), requestCode);
        return true;
    }

    public static ActivityStack getInstance() {
        if (instance == null) {
            instance = new ActivityStack();
        }

        return instance;
    }

    /**
     * Drops both the instance and its class, so that class can be started again.
     */
    public void removeActivity(Activity activity) {
        activities.remove(activity);
        activityClasses.remove(activity.getClass());
        activity.getClass().getName();
        activities.size();
    }

    /**
     * Compares exact classes, so subclasses of cls are closed too. Every tracked entry must
     * implement ActivityHost, or the cast throws ClassCastException.
     */
    public void finishAllExcept(Class cls) {
        final Iterator<Activity> iter = activities.iterator();

        while (iter.hasNext()){
            ActivityHost activity = (ActivityHost) iter.next();

            if (cls != activity.getClass()) {
                // The entry leaves the list through the iterator before finish2 runs, which avoids
                // ConcurrentModificationException during the loop.
                iter.remove();
                activity.finish2();
            }
        }
    }

}
