package net.elbenia.sermonnet;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.app101118";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = 4;
  public static final String VERSION_NAME = "3.5.3";
  public static final int CUSTOM_STUDIO_ID = 101118;
  public static final String CUSTOM_STUDIO_CONFIG = "{'menu':{'items':[{'key':'ministry','title':'Media'},{'key':'postings','title':'Search'},{'key':'blog','title':'Blog'},{'key':'lives','title':'Lives & Broadcasts'},{'key':'about','title':'About & Links'},{'key':'events','title':'Events'},{'key':'settings','title':'Settings'}]},'posting':{'page':{'view_ministry':{'title':'HOME'}}}}";
}
