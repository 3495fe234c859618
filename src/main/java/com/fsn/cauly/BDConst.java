package com.fsn.cauly;

import android.content.Context;
import android.os.Environment;

/*
 * SDK 설정을 한다.
 */
class BDConst {

	// 개발 서버로 동작 할것인지의 옵션이다.
	static final boolean DEVELOPMENT_MODE = false;

	// 다이나믹 링크 또는 별도 모듈 개발시 동적으로 로드 하려면 true, 아닐경우 false
	static final boolean IS_DYNAMIC_LINK = true;

	// 기본 SDK JAR 버전이다.
	static final String SDK_JAR_VERSION = "3.0";

	// 기본 모듈의 내부 버전이다.
	static int DEFAULT_CORE_MODULE_VERSION = 1;

	// 모듈 업데이트 하기위해 서버로 버전 정보를 체크하는 URL
	static final String UPDATE_CHECK_URL = "https://image.ads.example:15151/sdk/blackdragon/GetModuleInfo.txt";

	// 앱이 사용되었을 경우 모듈의 업데이트 여부를 확인하는 간격
	static int DOWNLOAD_CHECK_INTERVAL = 3600 * 1000; // 1시간

	static String getBasePath(Context context) {
		String path = "";
		path = Environment.getDataDirectory().toString();
		path = path + "/data/" + context.getPackageName() + "/cauly";

		return path;
	}

	static String getCoreModuleFilename(Context context) {
		return BDConst.getBasePath(context) + "/BlackDragonCore.apk";
	}
}
