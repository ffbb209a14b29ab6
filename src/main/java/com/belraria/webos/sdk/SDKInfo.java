package com.belraria.webos.sdk;

import java.io.IOException;

/**
 * Where the SDK keeps its emulator images, and which version it is.
 */
public interface SDKInfo {

   public String getSDKImagesFolder();

   public String getUserImagesFolder();

   public String getVersion() throws IOException;
}
