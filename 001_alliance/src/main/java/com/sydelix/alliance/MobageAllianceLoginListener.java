package com.sydelix.alliance;

/**
 * Called from MobageAlliance.doTaskBeforeLogin, which passes only true.
 */
public interface MobageAllianceLoginListener {
	/**
	 * 在登录前完成了某些任务 如输入密码或验证码等
	 * @param success true 成功;false 失败
	 */
    public void finishLogin(boolean success);
}
