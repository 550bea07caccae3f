/*
 * Keeps one process-wide singleton that holds the signed-in account and the CloudStorage opened
 * for that account's union id. The account is stored in default shared preferences. initialize
 * must run once before getInstance, getAccount or getCloud, which otherwise throw. The constructor
 * loads the stored account and opens storage only when the union id is non-empty. Account.save
 * writes the fields back and, when the owner changes, swaps the storage and has MessageManager
 * reload its cache from it. logout blanks the fields and then saves, so the storage is closed and
 * dropped. The static getters read the current device through that storage and fall back to null
 * or an empty string.
 */
package com.car.control.cloud;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.car.cloud.CloudStorage;
import com.car.cloud.DeviceInfo;
import com.car.common.map.MapTrackView;
import com.facebook.Profile;
import com.facebook.login.LoginManager;

public final class CloudConfig {
    private static CloudConfig instance;

    public static final class Account {
        public String openId;
        public String unionId;

        public String nickname;

        public String imageUrl;

        public int authorId;

        /**
         * Owned by this account: load and save close it before replacing it, and it stays null
         * while the union id is empty, so getCloud can return null.
         */
        private CloudStorage cloud;
        /**
         * 账号信息是否已经补全
         *
         * @return true:已经补全; false:尚未补全
         */
        public boolean isFullyBound() {
            // Relies on load having run, as the constructor does; load sets every string to at
            // least an empty string. Unlike isSignedIn, this also requires a non-zero author id.
            return !unionId.isEmpty() &&
                    !nickname.isEmpty() &&
                    authorId != 0;
        }

        public boolean isSignedIn() {
            return !unionId.isEmpty() && !nickname.isEmpty();
        }

        public boolean isFacebook() {
            // Uses contains rather than a prefix test, so the marker counts anywhere in the id, in
            // either of the two spellings checked.
            return !unionId.isEmpty() &&
                    (unionId.contains("FB:") ||
                            unionId.contains("fb:"));
        }

        public boolean hasFeature() {
            if (cloud != null) {
                DeviceInfo device = cloud.getCurrentDevice();
                if (device != null) {
                    // Tests only the bit with value 4 of the current device's flag. For example,
                    // flag 6 passes and flag 3 fails; no storage or no current device also gives
                    // false.
                    if ((device.flag & 4) != 0)
                        return true;
                }
            }
            return false;
        }

        private Context context;

        public void load() {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
            openId = preferences.getString("openid", "");
            unionId = preferences.getString("unionid", "");
            nickname = preferences.getString("nickname", "");
            imageUrl = preferences.getString("image_url", "");
            authorId = preferences.getInt("authorid", 0);

            // The old storage is closed before the reference is dropped. An empty union id then
            // leaves no storage at all.
            if (cloud != null)
                cloud.close();
            cloud = null;
            if (!unionId.isEmpty()) {
                cloud = new CloudStorage(context, unionId);
            }
        }

        public void logout() {
            if (Profile.getCurrentProfile() != null)
                LoginManager.getInstance().logOut();
            imageUrl = "";
            nickname = "";
            unionId = "";
            openId = "";
            authorId = 0;

            // Saving with the union id now empty makes the owner check in save fail, so the
            // storage is closed and MessageManager reloads with null.
            save();
            CloudConfig.needsRelogin = false;
        }


        public void save() {
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
            editor.putString("openid", openId);
            editor.putString("unionid", unionId);
            editor.putString("image_url", imageUrl);
            editor.putString("nickname", nickname);
            editor.putInt("authorid", authorId);
            // commit writes synchronously, so the preferences are on disk before the storage is
            // swapped.
            editor.commit();
            // Also runs whenever no storage exists, so a save while signed out still reloads
            // messages with null. A save that keeps the same owner, for example "FB:1" with
            // storage owned by "FB:1", skips this block.
            if (cloud == null || !cloud.getOwnerId().equals(unionId)) {
                if (cloud != null)
                    cloud.close();
                cloud = null;
                if (!unionId.isEmpty()) {
                    cloud = new CloudStorage(context, unionId);
                }
                MessageManager.getInstance().reload(cloud);
            }
        }

        public boolean isMapTrackEnabled() {
            return MapTrackView.isGoogleMap(context);
        }
        @Override
        public String toString() {
            return "unionid=" + unionId + ",nickname=" + nickname + ",imageurl=" + imageUrl + ",authorid=" + authorId;
        }

        private Account(Context context) {
            this.context = context;
        }
    }


    private final Account account;
    public static boolean needsRelogin;

    private Context context;

    private CloudConfig(Context context) {
        // Only the application context is kept, so this long-lived singleton does not hold on to
        // an Activity.
        this.context = context.getApplicationContext(); //WARNING: application context
        account = new Account(this.context);
        account.load();
    }

    public static void initialize(Context context) {
        // A second call throws instead of replacing the existing account and storage.
        if (instance != null) {
            throw new RuntimeException("CloudConfig.initialize already called");
        }
        instance = new CloudConfig(context.getApplicationContext());
    }

    public static CloudStorage getCloud() {
        return getInstance().account.cloud;
    }

    public static DeviceInfo getCloudInfo() {
        CloudStorage cloud = getCloud();
        if (cloud != null)
            return cloud.getCurrentDevice();
        return null;
    }

    public static String getCloudName() {
        CloudStorage cloud = getCloud();
        if (cloud != null) {
            DeviceInfo device = cloud.getCurrentDevice();
            if (device != null)
                return device.serialNumber;
        }
        return "";
    }

    public static CloudConfig getInstance() {
        if (instance == null) {
            throw new RuntimeException("CloudConfig.initialize has not been called");
        }
        return instance;
    }

    public static Account getAccount() {
        return getInstance().account;
    }

    /** Outside the China region (NetworkUtil). */
    public boolean isInternational() {
        return !com.car.control.util.NetworkUtil.isChinaRegion(context);
    }

    public boolean isEnglishLanguage() {
        // Only the first, highest-priority locale is checked. For example, "en-GB" passes, but
        // French listed first with English second fails.
        return "en".equals(context.getResources().getConfiguration().getLocales().get(0).getLanguage());
    }



}
