package jp.co.quatevan.smartphone.sdk.common.utils;

/**
 * 文字列関連のユーティリティ
 *
 */
public class StringUtil {

	/**
	 * 文字列の存在チェック
	 * @param string 文字列
	 * @return 存在する={@code false} ただの空文字={@code true}
	 */
	public static boolean isEmpty(final String string) {
		if (string == null || "".equals(string)) {
			return true;
		}

		for (char ch : string.toCharArray()) {
			// Only ASCII space and full-width space count as blank. Tabs or newlines make a string
			// non-empty.
			if (!((ch == ' ') || (ch == '　'))) {
				return false;
			}
		}

		return true;
	}

	/**
	 * 文字列の存在チェック
	 * @param string 文字列
	 * @return 存在する={@code true} ただの空文字={@code false}
	 */
	public static boolean isNotEmpty(final String string) {
		return !isEmpty(string);
	}

}
