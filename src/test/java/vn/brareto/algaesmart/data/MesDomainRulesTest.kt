/*
 * Checks MesDomainRules on fixed inputs with exact results: server URL validation, reading station
 * ids from QR text and links, and parsing numbers written with a decimal comma.
 */
package vn.brareto.algaesmart.data

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class MesDomainRulesTest {
    @Test
    fun serverUrlNeedsHttpsExceptLocalHosts() {
        assertTrue(MesDomainRules.validateServerUrl("https://mes.farm.example/").valid)
        // Plain http passes only for a loopback host; any other host fails with a message that
        // starts with the security prefix.
        assertTrue(MesDomainRules.validateServerUrl("http://127.0.0.1:8080").valid)
        val plain = MesDomainRules.validateServerUrl("http://mes.farm.example")
        assertFalse(plain.valid)
        assertTrue(plain.errorMessage!!.startsWith("BẢO MẬT"))
        // A blank input, a missing scheme and a space in the host each get their own message.
        assertEquals("Vui lòng nhập địa chỉ máy chủ (VD: https://mes-server.example).", MesDomainRules.validateServerUrl("  ").errorMessage)
        assertEquals("Thiếu tên miền máy chủ hợp lệ.", MesDomainRules.validateServerUrl("mes.farm.example").errorMessage)
        assertEquals("Địa chỉ máy chủ không hợp lệ.", MesDomainRules.validateServerUrl("https://bad host").errorMessage)
    }

    @Test
    fun stationIdIsReadFromQrTextAndLinks() {
        // The input is trimmed and matched without regard to case, then returned in the known id's
        // casing. For example, RACEWAY_3 in a unit query gives Raceway_3.
        assertEquals("HPBR_2", MesDomainRules.parseStationIdFromQr(" hpbr_2 "))
        assertEquals("Raceway_3", MesDomainRules.parseStationIdFromQr("https://mes.example/scan?unit=RACEWAY_3&x=1"))
        // When there is no query, the last path segment counts, with the fragment cut off.
        assertEquals("HPBR_2", MesDomainRules.parseStationIdFromQr("https://mes.example/station/HPBR_2#x"))
        // A query key that names no known station decides the result, even with a known last segment.
        assertNull(MesDomainRules.parseStationIdFromQr("https://mes.example/HPBR_1?unit=NOPE"))
        assertNull(MesDomainRules.parseStationIdFromQr("random text"))
        assertNull(MesDomainRules.parseStationIdFromQr(null))
    }

    @Test
    fun localeDoubleAcceptsCommaDecimals() {
        // A comma is read as the decimal point. A string with both a dot and a comma, "NaN" and
        // the empty string all give null.
        assertEquals(1.5, MesDomainRules.parseLocaleDouble(" 1,5 ")!!, 0.0)
        assertNull(MesDomainRules.parseLocaleDouble("1.234,5"))
        assertNull(MesDomainRules.parseLocaleDouble("NaN"))
        assertNull(MesDomainRules.parseLocaleDouble(""))
    }
}
