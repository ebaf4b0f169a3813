/*
 * Checks that a request carries a valid SHA-1 signature and turns an XML request body into a flat
 * name-to-text map. checkIsReal sorts the token, timestamp and nonce, joins them, hashes the
 * result and compares it with the supplied signature. getWeixinPushData reads the root element's
 * children into a map. The two static methods share only the logger.
 */
package cc.s2m.open_all_open.weixin;

import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

public class WxRecieveMsg {

	private static final Log LOGGER = LogFactory.getLog(WxRecieveMsg.class);

	/**
	 * 验证是否为微信推过来的信息
	 * 
	 * @param accessToken
	 * @param signature
	 * @param timestamp
	 * @param nonce
	 */
	public static boolean checkIsReal(String accessToken, String signature,
			String timestamp, String nonce) {
		// A null or empty value in any of the four inputs fails the check before hashing.
		if (Strings.isNullOrEmpty(accessToken)) {
			return false;
		}
		if (Strings.isNullOrEmpty(signature)) {
			return false;
		}
		if (Strings.isNullOrEmpty(timestamp)) {
			return false;
		}
		if (Strings.isNullOrEmpty(nonce)) {
			return false;
		}
		LOGGER.debug("signature:" + signature
				+ ",timestamp:" + timestamp + ",nonce:" + nonce);

		List<String> tmpArr = Lists.newArrayList(accessToken, timestamp, nonce);
		// Sorting makes the hash independent of argument order, e.g. "b","a","c" hashes "abc".
		Collections.sort(tmpArr);
		String newSign = DigestUtils.sha1Hex(tmpArr.get(0) + tmpArr.get(1)
				+ tmpArr.get(2));
		LOGGER.debug("newSign:" + newSign);
		// sha1Hex yields lowercase hex, so the case-insensitive comparison also accepts an
		// uppercase signature.
		if (newSign.equalsIgnoreCase(signature)) {
			return true;
		}
		return false;
	}

	/**
	 * 获得微信推送来的数据
	 * 
	 * @param request
	 */
	public static Map<String, String> getWeixinPushData(HttpServletRequest request) {
		Map<String, String> reciveMap = Maps.newHashMap();
		try {
			SAXReader reader = new SAXReader();
			// 禁止 DOCTYPE，防止外部实体注入
			reader.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			// Parse errors, including a rejected DOCTYPE, are caught below, so the caller gets an
			// empty map.
			Document document = reader.read(request.getInputStream());
			if (document != null) {
				Element root = document.getRootElement();
				Iterator<Element> iterator = root.elementIterator();
				if (iterator != null) {
					while (iterator.hasNext()) {
						Element node = iterator.next();
						// Only direct children of the root are read, and a repeated element name
						// keeps its last value.
						reciveMap.put(node.getName(), node.getTextTrim());
					}
				}
			}
		} catch (Exception e) {
			LOGGER.error("getWeixinPushData", e);
		}
		LOGGER.debug(reciveMap);
		return reciveMap;
	}

}
