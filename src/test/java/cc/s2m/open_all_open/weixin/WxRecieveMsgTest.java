/*
 * Tests WxRecieveMsg's signature check and push-data parsing, using a proxy request whose body is
 * a fixed string. SIGN is the SHA-1 hex of timestamp, nonce and token joined in that order. Digits
 * sort before letters, so that is also their lexicographic order.
 */
package cc.s2m.open_all_open.weixin;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Proxy;
import java.util.Map;

import javax.servlet.ReadListener;
import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.codec.digest.DigestUtils;
import org.junit.Test;

public class WxRecieveMsgTest {

	private static final String SIGN = DigestUtils.sha1Hex("1400000000" + "nonce" + "token");

	@Test
	public void checkIsReal() {
		assertTrue(WxRecieveMsg.checkIsReal("token", SIGN, "1400000000", "nonce"));
		assertTrue(WxRecieveMsg.checkIsReal("token", SIGN.toUpperCase(), "1400000000", "nonce"));
		String unsorted = DigestUtils.sha1Hex("token" + "1400000000" + "nonce");
		// Joining the same three values token-first gives a different digest, so the check depends
		// on the join order.
		assertFalse(WxRecieveMsg.checkIsReal("token", unsorted, "1400000000", "nonce"));
	}

	@Test
	public void checkIsRealRejectsEmptyField() {
		assertFalse(WxRecieveMsg.checkIsReal("token", SIGN, "", "nonce"));
	}

	@Test
	public void getWeixinPushData() {
		Map<String, String> map = WxRecieveMsg.getWeixinPushData(request("<xml><ToUserName><![CDATA[gh_1]]></ToUserName>"
				+ "<Content> hi </Content><A><B>x</B></A></xml>"));
		// Three entries even though only two are asserted. The CDATA wrapper is removed and " hi "
		// comes back trimmed to "hi".
		assertEquals(3, map.size());
		assertEquals("gh_1", map.get("ToUserName"));
		assertEquals("hi", map.get("Content"));
	}

	@Test
	public void getWeixinPushDataRejectsDoctype() {
		// The declared entity is not expanded; a document with a DOCTYPE yields an empty map.
		assertTrue(WxRecieveMsg.getWeixinPushData(request("<!DOCTYPE xml [<!ENTITY e \"x\">]><xml><A>&e;</A></xml>")).isEmpty());
	}

	private static HttpServletRequest request(String body) {
		final ByteArrayInputStream in = new ByteArrayInputStream(body.getBytes());
		// Every method called on the proxy returns a stream over the same shared body, so reads
		// continue where earlier ones stopped.
		return (HttpServletRequest) Proxy.newProxyInstance(WxRecieveMsgTest.class.getClassLoader(),
				new Class<?>[] { HttpServletRequest.class }, (proxy, method, args) -> new ServletInputStream() {
					public int read() {
						return in.read();
					}

					public boolean isFinished() {
						return in.available() == 0;
					}

					public boolean isReady() {
						return true;
					}

					public void setReadListener(ReadListener listener) {
					}
				});
	}
}
