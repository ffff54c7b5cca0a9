/*
 * Reads values from an XML document held by a VTDNav by walking a slash-separated path, one
 * VTDHelp.toFC call per component, then taking the text or a named attribute at the end. A
 * BookMark taken first puts the cursor back when a step fails. The value readers also put it back
 * after reading. The int, decimal and price-cents readers all build on the string reader.
 */
package com.renvinia.android.util

import com.ximpleware.BookMark
import com.ximpleware.VTDNav
import java.math.BigDecimal

class VTDHelpKt {
	companion object {
		@JvmStatic
		fun navigateToPath(nav: VTDNav, path: String): Boolean {
			// On success the cursor stays at the last component; only a failed step rewinds it.
			val oldBookmark = BookMark(nav)
			val components = path.split("/")
			if (components.isEmpty()) {
				return false
			}
			
			for (component in components) {
				if (VTDHelp.toFC(nav, component)) continue
				oldBookmark.setCursorPosition()
				return false
			}
			return true
		}
		
		@JvmStatic
		fun getStringForPath(nav: VTDNav, path: String, attributeName: String? = null): String? {
			val components = path.split("/")
			return getStringForPath(nav, components, attributeName)
		}
		
		fun getStringForPath(nav: VTDNav, components: List<String>, attributeName: String? = null): String? {
			if (components.isEmpty()) return null
			val oldBookmark = BookMark(nav)
			for (component in components) {
				if (VTDHelp.toFC(nav, component)) {
					continue
				} else {
					oldBookmark.setCursorPosition()
					return null
				}
			}
			var result: String?
			if (attributeName.isNullOrEmpty()) {
				result = VTDHelp.text(nav)
			} else {
				result = VTDHelp.attributeForNameAtCurrentPosition(nav, attributeName)
			}
			// Restored after reading, so the next path is resolved from the caller's starting
			// position.
			oldBookmark.setCursorPosition()
			return result
		}
		
		fun getIntForPath(nav: VTDNav, components: List<String>, attributeName: String? = null): Int? {
			val oldBookmark = BookMark(nav)
			var value = getStringForPath(nav, components, attributeName)
			
			// Drop any fractional part before parsing
			if (value != null) {
				// Keeps the text before the first dot: "12.50" splits to ["12","50"] and becomes
				// "12", while "." splits to ["",""], lastIndex is 0, so the value stays "." and
				// parsing yields null.
				if (value.contains(".")) {
					val parts = value.split(".")
					val lastIndex = parts.indexOfLast { it.isNotEmpty() } + 1
					val components = parts.take(lastIndex)
					if (components.isNotEmpty()) {
						value = components[0]
					}
				}
			}
			
			try {
				val intValue = if (value != null) Integer.parseInt(value) else null
				oldBookmark.setCursorPosition()
				return intValue
			} catch (e: NumberFormatException) {
				oldBookmark.setCursorPosition()
				return null
			}
		}
		
		@JvmStatic
		fun getIntForPath(nav: VTDNav, path: String, attributeName: String? = null): Int? {
			val components = path.split("/")
			return getIntForPath(nav, components, attributeName)
		}
		
		@JvmStatic
		fun getBigDecimalForPath(nav: VTDNav, path: String, attributeName: String? = null): BigDecimal? {
			// A missing value is passed on as an empty string rather than null.
			return PriceStringUtils.toDecimalRemoveCommas(getStringForPath(nav, path, attributeName) ?: "")
		}
		
		@JvmStatic
		fun getPriceCentsForPath(nav: VTDNav, path: String, attributeName: String? = null): Int {
			// A null decimal counts as zero, so this always returns a number.
			return PriceStringUtils.getCentsForDecimal(getBigDecimalForPath(nav, path, attributeName) ?: BigDecimal.ZERO)
		}
	}
}
