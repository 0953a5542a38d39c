/*
 * Returns the user stored in preferences under the userInfo key.
 */
package com.prirara.renvinix.data;

import com.prirara.renvinix.utils.PreferenceUtils;

public class UserHelper {

    public static User getUser() {

        return (User) PreferenceUtils.getSerializable("userInfo");
    }
}
