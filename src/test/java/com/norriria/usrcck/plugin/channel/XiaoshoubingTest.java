/*
 * Tests the douyinxsb channel's sign-in and its data-link reports. manager() inits the channel,
 * activates it when asked, and asserts that login started, with each callback appended to results
 * as "success outerUserID token". The outcome of sign-in is set beforehand through authErrorCode
 * on the IAwemeService from GBCommonSDK.getService, and consent() restores success after each test
 * so that the next one starts from a granted sign-in.
 */
package com.norriria.usrcck.plugin.channel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.bytedance.ttgame.tob.common.host.api.GBCommonSDK;
import com.bytedance.ttgame.tob.optional.aweme.api.IAwemeService;
import com.bytedance.ttgame.tob.optional.aweme.api.responce.AuthResponse;
import com.norriria.usrcck.PluginTestBase;
import com.norriria.usrcck.plugin.PluginManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/**
 * Douyin sign-in and the data-link reports of the douyinxsb channel.
 */
@RunWith(RobolectricTestRunner.class)
public class XiaoshoubingTest extends PluginTestBase {
    /**
     * Fields are joined by single spaces, so an empty outer user id shows as two spaces in a row.
     */
    private final List<String> results = new ArrayList<>();

    @After
    public void consent() {
        GBCommonSDK.getService(IAwemeService.class).authErrorCode = AuthResponse.SUCCESS;
    }

    private PluginManager manager(boolean activate) throws Exception {
        PluginManager manager = init("{\"tag\":\"douyinxsb\"}");
        if (activate) {
            manager.activate(activity);
        }
        assertTrue(manager.login((success, outerUserID, token) -> results.add(success + " " + outerUserID + " " + token)));
        return manager;
    }

    @Test
    public void signInKeepsTheAuthCodeAndTokenForTheSdkAndLogoutClearsIt() throws Exception {
        PluginManager manager = manager(true);
        // The auth code is not fixed by the test; it is read from the first callback's outerUserID
        // and must reappear as the role report's userId.
        String authCode = results.get(0).split(" ")[1];
        assertEquals("true " + authCode + " 登录成功", results.get(0));
        // The access token arrives here, after sign-in, and the role report then carries both it
        // and the auth code.
        manager.loginResult("{\"douyinxsb_accesstoken\":\"token-1\"}");
        manager.roleInfoReport(role("升级", "3"));
        assertTrue(logged("IGameRoleService", "reportGameRole auth:accessToken:token-1 userId:" + authCode));
        assertTrue(logged("douyinxsb", "roleInfoReport -- onSuccess"));
        manager.logout();
        assertTrue(logged("IAwemeService", "clearDouYinAuthInfo"));
    }

    @Test
    public void signInFailsBeforeInitOnCancelAndOnError() throws Exception {
        // Three sign-ins: without activate, then with CANCEL, then with error -1. Each fails with
        // an empty user id, and the three messages are expected in that order.
        manager(false);
        resetPluginManager();
        GBCommonSDK.getService(IAwemeService.class).authErrorCode = AuthResponse.CANCEL;
        manager(true);
        resetPluginManager();
        GBCommonSDK.getService(IAwemeService.class).authErrorCode = -1;
        manager(true);
        assertEquals(List.of("false  请先初始化小手柄sdk", "false  取消授权将无法进入游戏", "false  auth failed, code -1"), results);
    }

    @Test
    public void theAuthDelegateNeedsBothUserAndToken() throws Exception {
        // The first role report has a user but no access token; the second has a token but a
        // failed sign-in and so no user. Both must log onFailed with -1, giving the count of 2.
        PluginManager manager = manager(true);
        manager.roleInfoReport(role("升级", "3"));
        resetPluginManager();
        GBCommonSDK.getService(IAwemeService.class).authErrorCode = -1;
        manager = manager(true);
        manager.loginResult("{\"douyinxsb_accesstoken\":\"token-1\"}");
        manager.roleInfoReport(role("升级", "3"));
        assertEquals(2, logs("douyinxsb", "roleInfoReport -- onFailed errorCode：-1"));
    }

    @Test
    public void loginAndRoleReportsReachTheDataLink() throws Exception {
        PluginManager manager = manager(true);
        // loginReport must log both an account register and an account login for uid-1.
        manager.loginReport("uid-1");
        // Only the creation report logs onRoleRegister and only the "进入游戏" one logs onRoleLogin,
        // each exactly once, while all three send reportGameRole.
        manager.roleInfoReport(role("创建角色", "1"));
        manager.roleInfoReport(role("进入游戏", "1"));
        manager.roleInfoReport(role("升级", "2"));
        assertTrue(logged("IDataLinkService", "onAccountRegister uid-1"));
        assertTrue(logged("IDataLinkService", "onAccountLogin uid-1 "));
        assertTrue(logged("IDataLinkService", "onRoleRegister uid-1 role-1"));
        assertTrue(logged("IDataLinkService", "onRoleLogin uid-1 role-1 0"));
        assertEquals(1, logs("IDataLinkService", "onRoleRegister"));
        assertEquals(1, logs("IDataLinkService", "onRoleLogin"));
        assertEquals(3, logs("IGameRoleService", "reportGameRole accountId:uid-1 role:roleId:role-1"));
    }

    @Test
    public void payReportSendsTheAmountInHundredthsToTheDataLink() throws Exception {
        // In double arithmetic 19.99 × 100 is just below 1999, so the expected 1999 shows that the
        // amount is rounded, not cut off.
        manager(true).payReport(true, "role-1", "goods-1", "Gems", "desc", 19.99, "order-1", "p-1");
        settle();
        assertTrue(logged("IDataLinkService", "orderId:order-1 amount:1999 goodsId:goods-1"));
        // After settling, the result post for this payment is recorded with success "1".
        assertEquals("1", backend.requests("callback_pay_result").get(0).get("success"));
    }

}
