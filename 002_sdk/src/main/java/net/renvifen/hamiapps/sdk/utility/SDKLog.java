package net.renvifen.hamiapps.sdk.utility;

import com.sydelix.alliance.utils.MLog;

/**
 * The SDK's name for the logger MLog; its static methods are inherited.
 */
public class SDKLog extends MLog {
}
