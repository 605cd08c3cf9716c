package it.icontact.android.pdf2ipad;

public final class BuildConfig {
	public static final boolean DEBUG = false;
	public static final boolean IS_ANALYTICS_ENABLED = false;
	public static final String APPLICATION_ID = "it.icontact.android.pdf2ipad.itinerarieluoghi";
	public static final String BUILD_TYPE = "release";
	public static final String FLAVOR = "itinerarieluoghi";
	public static final int VERSION_CODE = 3;
	public static final String VERSION_NAME = "1.1";
	public static final String K_50 = "npcNdbz649ci2p+MEjH73CoJDsoeAp0ruDT7heTgJKq0ID0QAJXVqI6YRTupaFJPAai9T1wyHZ5CiTlR9ZaH3bBUcZTDz+JxkuHVOWhcc/5eIRgyUMoUuTHrHpNLOg+4g1DLkihDfHM+X0qn3CUaWSgGQOMyJ7A5r6dUC2Ct7wouXoEzHpuO1wRX7oG+GGv8J3PYw9hrQlWfuZ7gsm1cmuvTdf3v2JNeTTCE2takkg7M0ZqPdBYgTWwniiSo7fxG7/ele/BjnVbs82R+m+wlnKFok/lf69IPlTook1t9RtEfIj9pnglCbVIb8EfVk7Izds/psNaZRM9YbMJwIDAQAB";
}
