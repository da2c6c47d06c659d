/*
 * Shows the app entries held by AppInfoList as list rows, each with an Open or Install button. On
 * construction the adapter scans the device's launcher activities, marks each entry whose package
 * has one as active and stores that activity's class name, then removes the host app's own
 * package. updateAppState lets the caller reflect a later install or removal of one package. Row
 * buttons either start the stored component or open the entry's download location with a view
 * intent.
 */
package com.draberen.moreapps;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.draberen.libmoreapps.R;

import java.util.List;

public class ProductsAdapter extends BaseAdapter {

    private AppInfoList mAppInfoList;
    private Context mContext;

    public ProductsAdapter(Context context, String packageName) {
        mAppInfoList = new AppInfoList(context);
        mContext = context;
        queryProducts();
        // The caller's own package is dropped after the scan, so it never appears as a row even
        // when installed.
        mAppInfoList.clearAppInfoSelf(packageName);
    }

    /**
     * Compares every launcher activity on the device against every entry. When one package has
     * several launcher activities, the class name of the last one returned is kept. Entries with
     * no match are left untouched.
     */
    private void queryProducts() {
        Intent intent = new Intent(Intent.ACTION_MAIN, null);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        List<ResolveInfo> resInfo = mContext.getPackageManager()
                .queryIntentActivities(intent, 0);
        if(!resInfo.isEmpty()) {
            for(ResolveInfo info : resInfo) {
                String existPkg = info.activityInfo.packageName;
                for(int i = 0; i <mAppInfoList.size(); i++) {
                    AppInfoList.AppInfo appInfo = mAppInfoList.get(i);
                    if(existPkg.equals(appInfo.mPackageName)) {
                        mAppInfoList.setClassName(appInfo.mPackageName,
                                info.activityInfo.name);
                        appInfo.mIsActive = true;
                    }
                }
            }
        }
    }

    /**
     * Returns true only when packageName matches an entry; an empty or unknown name changes
     * nothing and returns false.
     */
    public boolean updateAppState(String packageName, boolean isActive) {
        if(TextUtils.isEmpty(packageName)) {
            return false;
        }
        for(int i = 0; i <mAppInfoList.size(); i++) {
            AppInfoList.AppInfo info = mAppInfoList.get(i);
            if(packageName.equals(info.mPackageName)) {
                info.mIsActive = isActive;
                // Activation looks the launcher class up again, while deactivation clears it to
                // null.
                if (info.mIsActive) {
                    setClassName(packageName);
                } else {
                    mAppInfoList.setClassName(packageName, null);
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Restricts the launcher query to one package and keeps the first matching activity; if none
     * is found, the stored class name is left as it was.
     */
    private void setClassName(String pkgName) {
        if (TextUtils.isEmpty(pkgName)) {
            return;
        }
        Intent intent = new Intent(Intent.ACTION_MAIN, null);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.setPackage(pkgName);
        List<ResolveInfo> resInfo = mContext.getPackageManager()
                .queryIntentActivities(intent, 0);
        if(!resInfo.isEmpty()) {
            for(ResolveInfo info : resInfo) {
                String existPkg = info.activityInfo.packageName;
                if(existPkg.equals(pkgName)) {
                    mAppInfoList.setClassName(pkgName, info.activityInfo.name);
                    break;
                }
            }
        }
    }

    private void startApp(String packageName) {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        // FLAG_ACTIVITY_NEW_TASK is required when mContext is not an Activity, such as an
        // application context.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setComponent(mAppInfoList.getComponentName(packageName));
        mContext.startActivity(intent);
    }

    private void downloadApp(String packageName) {
        if(TextUtils.isEmpty(packageName)) {
            return;
        }
        String downloadLocation = mAppInfoList.getDownloadLocation(packageName);
        // Without a download location, the button press does nothing.
        if(downloadLocation != null) {
            Uri uri = Uri.parse(downloadLocation);
            Intent it = new Intent(Intent.ACTION_VIEW, uri);
            it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mContext.startActivity(it);
        }
    }

    @Override
    public int getCount() {
        return mAppInfoList.size();
    }

    @Override
    public Object getItem(int position) {
        return mAppInfoList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Rows have no stable identity, so the position doubles as the ID.
        return position;
    }

    @Override
    public boolean isEnabled(int position) {
        return true;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            LayoutInflater inflater = (LayoutInflater)mContext
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.product_list_item, null);
        }
        // Picks the row shape by position: with three rows, 0 gets top, 1 middle and 2 bottom. A
        // single row matches position 0 first and gets the top shape.
        if(position == 0) {
            view.setBackgroundResource(R.drawable.list_item_top);
        } else if(position == mAppInfoList.size() -1) {
            view.setBackgroundResource(R.drawable.list_item_bottom);
        } else {
            view.setBackgroundResource(R.drawable.list_item_middle);
        }
        AppInfoList.AppInfo item = mAppInfoList.get(position);
        if(item != null) {
            ImageView imageView = (ImageView)view.findViewById(R.id.product_app_icon);
            if(imageView != null) {
                imageView.setImageBitmap(item.mImage);
            }
            TextView appName = (TextView)view.findViewById(R.id.product_app_name);
            appName.setText(item.mAppNameId);
            TextView appDes = (TextView)view.findViewById(R.id.product_app_describe);
            appDes.setText(item.mAppDesId);
            Button button = (Button)view.findViewById(R.id.product_app_operation);
            // Captured per bind so the listener acts on this row's package. A recycled view gets a
            // fresh listener each time, replacing the one for its previous position.
            final String pkgName = item.mPackageName;
            // An active entry offers Open, which launches the stored component; an inactive one
            // offers Install, which opens its download location.
            if(item.mIsActive) {
                button.setText(R.string.app_open_txt);
                button.setOnClickListener(new View.OnClickListener(){
                    public void onClick(View v) {
                        startApp(pkgName);
                    }
                });
            } else {
                button.setText(R.string.app_install_txt);
                button.setOnClickListener(new View.OnClickListener(){
                    public void onClick(View v) {
                        downloadApp(pkgName);
                    }
                });
            }
        }
        return view;
    }

}
