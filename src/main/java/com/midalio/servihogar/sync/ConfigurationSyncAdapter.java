/*
 * A sync adapter for the Android sync framework; each sync pass only writes an info log line and
 * reads nothing from the account, extras or provider.
 */
package com.midalio.servihogar.sync;

import android.accounts.Account;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.SyncResult;
import android.os.Bundle;
import android.util.Log;

class ConfigurationSyncAdapter extends AbstractThreadedSyncAdapter {

    private static final String TAG = "SYNC -->";

    ConfigurationSyncAdapter(Context context, boolean autoInitialize) {
        super(context, autoInitialize);
    }

    /**
     * allowParallelSyncs is passed to the base class, which lets the framework run syncs for
     * several accounts at once when it is true.
     */
    ConfigurationSyncAdapter(Context context, boolean autoInitialize, boolean allowParallelSyncs) {
        super(context, autoInitialize, allowParallelSyncs);
    }

    @Override
    public void onPerformSync(Account account, Bundle extras, String authority, ContentProviderClient provider, SyncResult syncResult) {

        Log.i(TAG,"onPerformSync() was called");
        
    }
}
