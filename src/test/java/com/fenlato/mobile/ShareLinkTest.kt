/*
 * Unit tests for ShareLink.parse, which returns a Result carrying either the link or the refusal
 * reason, and for sameOrigin.
 */
package com.fenlato.mobile

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class ShareLinkTest {
    @Test
    fun linkGivesItsOriginAndHome() {
        // An explicit default port 443 is dropped from the origin; a non-default port such as 8443
        // stays.
        val link = ShareLink.parse("https://desk.example:443/s/abc").getOrThrow()
        assertEquals("https://desk.example", link.origin)
        assertEquals("https://desk.example/apps", link.home)
        assertEquals("https://desk.example:8443", ShareLink.parse("https://desk.example:8443/s/abc").getOrThrow().origin)
    }

    @Test
    fun linksOutsideTheShareFormAreRefusedWithTheirReason() {
        // Each refused link is paired with its exact message, and the raw link is the assertion
        // message that names a failing case.
        mapOf(
            " https://desk.example/s/abc" to "分享链接前后不能有空格",
            "https://user@desk.example/s/abc" to "分享链接不能包含用户信息或片段",
            "http://desk.example/s/abc" to "只允许 HTTPS 分享链接",
            "https://desk.example/s/abc/more" to "请使用 /s/{token}?next= 分享链接",
            "https://desk.example/s/abc?x=1" to "分享链接含不支持的参数",
        ).forEach { (raw, reason) -> assertEquals(raw, reason, ShareLink.parse(raw).exceptionOrNull()?.message) }
    }

    @Test
    fun sameOriginComparesSchemeHostAndPort() {
        // Scheme and host are compared without case and a default port counts as none; a longer
        // host, another scheme, another port and a scheme-relative link all differ.
        assertTrue(sameOrigin("https://DESK.example:443/apps/x", "https://desk.example"))
        assertFalse(sameOrigin("https://desk.example.evil.test/", "https://desk.example"))
        assertFalse(sameOrigin("http://desk.example/", "https://desk.example"))
        assertFalse(sameOrigin("https://desk.example:8443/", "https://desk.example"))
        assertFalse(sameOrigin("//desk.example/apps", "https://desk.example"))
    }
}
