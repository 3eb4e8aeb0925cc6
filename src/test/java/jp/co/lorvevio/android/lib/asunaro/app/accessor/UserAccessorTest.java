/*
 * Feeds hand-built server JSON answers through AsunaroResultNode and User, stores the parsed user
 * with UserAccessor, and reads it back. It checks that code 0 passes the result check, that code
 * 301 fails it, and that an answer without its result node makes AsunaroResultNode.of throw
 * IllegalArgumentException.
 */
package jp.co.lorvevio.android.lib.asunaro.app.accessor;

import jp.co.lorvevio.android.AppTestCase;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import jp.co.lorvevio.android.lib.asunaro.app.vo.AsunaroResultNode;
import jp.co.lorvevio.android.lib.asunaro.app.vo.User;

/** Account answers: what the server sends is stored in the user table and read back. */
@RunWith(RobolectricTestRunner.class)
public class UserAccessorTest extends AppTestCase {

    /**
     * Robolectric's application for this test. AppTestCase gives each test a fresh one, so no user
     * from another test is left.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    private static JSONObject answer(String code) throws Exception {
        // Only the result code varies; the user_info block, with its nested account_info ids and
        // token, is the same in every answer.
        return new JSONObject("{\"result\":{\"code\":\"" + code + "\"},"
                + "\"user_info\":{\"nickname\":\"はなこ\",\"modified\":\"2026-12-01 10:00:00\","
                + "\"account_info\":{\"account_id\":\"A100\",\"invitation_id\":\"INV100\",\"user_token\":\"T100\"}}}");
    }

    @Test
    public void registeredAccountIsStoredAndReadBack() throws Exception {
        JSONObject json = answer("0");
        // The same JSON first passes the result check, then User.of parses its user_info block.
        assertTrue(AsunaroResultNode.of(context, json).isSuccess());

        UserAccessor accessor = UserAccessor.getWritable(context);
        // hasAccount is false before anything is written, so the table starts empty.
        assertFalse(accessor.hasAccount());
        accessor.overwrite(User.of(context, json));

        User stored = accessor.getUser();
        assertTrue(accessor.hasAccount());
        // Having an account does not mean being logged in: storing this answer alone leaves
        // isLoggedIn false.
        assertFalse(accessor.isLoggedIn());
        // Each value read back matches the JSON: account id, token and invitation id from
        // account_info, and the nickname from user_info.
        assertEquals("A100", stored.getAccount().getAccountId());
        assertEquals("T100", stored.getAccount().getUserToken());
        assertEquals("INV100", stored.getAccount().getInvitationId());
        assertEquals("はなこ", stored.getNickname());
    }

    @Test
    public void resultCodesOtherThanSuccessFailAndAMissingResultNodeIsRejected() throws Exception {
        // A non-zero code still parses, but isSuccess reports failure.
        assertFalse(AsunaroResultNode.of(context, answer("301")).isSuccess());
        try {
            // With no result node, of throws rather than returning a node that fails.
            AsunaroResultNode.of(context, new JSONObject("{\"user_info\":{}}"));
            fail("an answer without its result node is accepted");
        } catch (IllegalArgumentException expected) {
            // AsunaroResultNode.of refuses it
        }
    }
}
