/*
 * Keeps, in one lazily created object for the whole process, what the app passed to init; the
 * getters give null or false until init has run.
 */
package bridge.optional.rn;

import android.content.Context;

import com.facebook.react.ReactPackage;

/**
 * What the app hands the library: its context, its own optional ReactPackage, and whether to use
 * developer support.
 */
public class RnConfig {
    private static RnConfig instance;

    private Context context;
    private ReactPackage reactPackage;
    private boolean useDeveloperSupport;

    /**
     * Creates the instance on the first call, and every later call returns that same object.
     */
    public static RnConfig getInstance(){
        if(null==instance){
            instance = new RnConfig();
        }
        return instance;
    }

    /**
     * A second call replaces all three values; the tests call it before each case.
     */
    public void init(Context context,ReactPackage reactPackage,boolean useDeveloperSupport){
        this.context = context;
        this.reactPackage = reactPackage;
        this.useDeveloperSupport = useDeveloperSupport;
    }

    public Context getContext(){
        return context;
    }

    public ReactPackage getReactPackage(){
        return reactPackage;
    }

    public boolean useDeveloperSupport(){
        return useDeveloperSupport;
    }
}
