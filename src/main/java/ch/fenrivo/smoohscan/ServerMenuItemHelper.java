/*
 * Keeps an activity's connection menu icon in step with the stored servers. start registers for
 * data-change notices and invalidates the options menu, and each ServerDBO change invalidates it
 * again on the UI thread. The activity's onPrepareOptionsMenu then calls updateMenuItem to pick
 * the icon. Each start needs a matching stop so the listener is removed.
 */
package ch.fenrivo.smoohscan;

import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MenuItem;

import ch.fenrivo.smoohscan.orm.DataChangeListener;
import ch.fenrivo.smoohscan.orm.SMManagedObject;
import ch.fenrivo.smoohscan.orm.SMManagedObjectFactory;
import ch.fenrivo.smoohscan.orm.SMNotificationCenter;
import ch.fenrivo.smoohscan.orm.ServerDBO;

import java.util.List;

public class ServerMenuItemHelper implements DataChangeListener{
    private AppCompatActivity mActivity;

    public ServerMenuItemHelper(AppCompatActivity mainActivity) {
        mActivity = mainActivity;
    }


    /**
     * Shows the green icon if at least one stored server reports connected, and the plain icon
     * otherwise, including when there are no servers; the item is always shown in the action bar.
     */
    public void updateMenuItem(MenuItem menuItem){
        List<ServerDBO> servers = SMManagedObjectFactory.getInstance().findAllServer();
        boolean hasConnection = false;

        for (ServerDBO server : servers) {
            if(server.getIsConnected()){
                hasConnection = true;
            }
        }

        Log.v("smoohscan", "update connected state to: "+hasConnection);

        if(hasConnection){
            menuItem.setIcon(R.drawable.connect_green);
        }else{
            menuItem.setIcon(R.drawable.connect);
        }
        menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

    }

    public void start() {
        SMNotificationCenter.getInstance().addListener(this);
        mActivity.invalidateOptionsMenu();
    }

    public void stop() {
        SMNotificationCenter.getInstance().removeListener(this);
    }

    @Override
    public void dataChanged(SMManagedObject object) {
        if(object instanceof ServerDBO){
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mActivity.invalidateOptionsMenu();
                }
            });
        }
    }
}
