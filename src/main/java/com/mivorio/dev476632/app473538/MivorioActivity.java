package com.mivorio.dev476632.app473538;

import android.app.Activity;
import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.mivorio.dev476632.app473538.databinding.PlayerDrawerBinding;

/**
 * Base of the app's screens: each sits in the player drawer layout, its content in the content
 * column between the toolbar (inflated into the app_bar stub when the screen enables it) and the
 * music controls stub.
 */
public abstract class MivorioActivity extends AppCompatActivity
{
    protected PlayerDrawerBinding binding;

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    public abstract String[] getParentClassNamesArray();

    /**
     * Sets the screen's content with setContentView(int), which places it inside the drawer.
     */
    protected abstract void setContentView();

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        View root = getLayoutInflater().inflate(R.layout.player_drawer, null);
        binding = new PlayerDrawerBinding(null, root);
        super.setContentView(root);
        if (isToolbarEnabled())
        {
            binding.appBar.viewStub.setLayoutResource(R.layout.toolbar);
            setSupportActionBar((Toolbar) binding.appBar.viewStub.inflate());
            getSupportActionBar().setDisplayHomeAsUpEnabled(isParentReachable());
        }
        setContentView();
        new Handler().post(new Runnable()
        {
            @Override
            public void run()
            {
                if (!isFinishing()) onDelayedAdLoad();
            }
        });
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState)
    {
        super.onPostCreate(savedInstanceState);
        onToolbarSwatchReady(-1, -1);
    }

    @Override
    public void setContentView(int layoutResID)
    {
        LinearLayout content = binding.contentAdLayout;
        View view = getLayoutInflater().inflate(layoutResID, content, false);
        content.addView(view, content.indexOfChild(binding.musicControls.viewStub),
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
    }

    protected void setToolbarTitle(int titleId)
    {
        setTitle(titleId);
    }

    /**
     * The screens inflate their own items first; show tells whether the menu is shown.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean show)
    {
        super.onCreateOptionsMenu(menu);
        return show;
    }

    /**
     * Called once the toolbar's colours are known; -1 stands for none, the theme's colours apply.
     */
    protected void onToolbarSwatchReady(int toolbarColor, int textColor)
    {
    }

    /**
     * Called after the screen has been created, to load what it shows later than its content.
     */
    public void onDelayedAdLoad()
    {
    }

    /**
     * Tells whether an activity's parent screen, the first of its parent class names that is not
     * the activity itself, is one of this app's activities.
     */
    public static class ParentChecker
    {
        public boolean isReachable(Activity activity, String style)
        {
            if (!(activity instanceof MivorioActivity)) return false;
            for (String name : ((MivorioActivity) activity).getParentClassNamesArray())
            {
                String className = activity.getPackageName() + "." + name;
                if (className.equals(activity.getClass().getName())) continue;
                try
                {
                    activity.getPackageManager().getActivityInfo(new ComponentName(activity, className), 0);
                    return true;
                }
                catch (PackageManager.NameNotFoundException e)
                {
                    return false;
                }
            }
            return false;
        }
    }
}
