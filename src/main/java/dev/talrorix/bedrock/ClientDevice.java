/*
 * Fixed values that describe the client device, plus deviceModel, which picks one model string
 * from a list by hashing the device id, so the same id always maps to the same entry.
 */
package dev.talrorix.bedrock;

import java.nio.charset.StandardCharsets;
import java.util.List;

public final class ClientDevice {

	public static final int DEVICE_OS = 8;

	public static final int INPUT_MODE = 1;

	public static final int GRAPHICS_MODE = 1;

	public static final int UI_PROFILE = 0;

	public static final int MEMORY_TIER = 4;

	public static final int MAX_VIEW_DISTANCE = 96;

	public static final int GUI_SCALE = -1;

	public static final int PLATFORM_TYPE = 0;

	/**
	 * A separate fixed value; it is not one of the DEVICE_MODELS entries.
	 */
	public static final String DEVICE_MODEL = "MS-7E51 Micro-Star International Co., Ltd. (Unknown)";

	public static final boolean CLIENT_BLOB_CACHE = false;

	/**
	 * Reordering, adding or removing entries changes which model each existing device id maps to.
	 */
	static final List<String> DEVICE_MODELS = List.of(
			"System Product Name System manufacturer (Unknown)",
			"To Be Filled By O.E.M. To Be Filled By O.E.M. (Unknown)",
			"MS-7C56 Micro-Star International Co., Ltd. (Unknown)",
			"MS-7C91 Micro-Star International Co., Ltd. (Unknown)",
			"MS-7C02 Micro-Star International Co., Ltd. (Unknown)",
			"MS-7B86 Micro-Star International Co., Ltd. (Unknown)",
			"MS-7C37 Micro-Star International Co., Ltd. (Unknown)",
			"MS-7D25 Micro-Star International Co., Ltd. (Unknown)",
			"MS-7E26 Micro-Star International Co., Ltd. (Unknown)",
			"B550 AORUS ELITE Gigabyte Technology Co., Ltd. (Unknown)",
			"B450M DS3H Gigabyte Technology Co., Ltd. (Unknown)",
			"B650 AORUS ELITE AX Gigabyte Technology Co., Ltd. (Unknown)",
			"Z790 AORUS ELITE AX Gigabyte Technology Co., Ltd. (Unknown)",
			"X570 AORUS ELITE Gigabyte Technology Co., Ltd. (Unknown)");

	public static final long NETWORK_STACK_LATENCY_MULTIPLIER = 1_000_000L;

	private ClientDevice() {
	}

	/**
	 * A null or empty id always gets the first entry.
	 */
	public static String deviceModel(String deviceId) {
		if (deviceId == null || deviceId.isEmpty()) return DEVICE_MODELS.getFirst();
		// FNV-1a over the device id picks a stable model per device
		long hash = 0xCBF2_9CE4_8422_2325L;
		for (byte b : deviceId.getBytes(StandardCharsets.UTF_8)) {
			// Masking makes the byte unsigned before the XOR, so bytes above 127 are not
			// sign-extended.
			hash ^= b & 0xFF;
			hash *= 0x0000_0100_0000_01B3L;
		}
		// remainderUnsigned reads the hash as unsigned, so the index stays between 0 and 13 even
		// when the hash is negative, and the int cast cannot overflow.
		return DEVICE_MODELS.get((int) Long.remainderUnsigned(hash, DEVICE_MODELS.size()));
	}
}
