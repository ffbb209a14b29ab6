package com.belraria.webos.sdk;

/**
 * Entry point to the information about the installed SDK.
 */
public class SDK {

   private SDK() {
   }

   public static SDKInfo getInfo() {
      return SDKConfiguration.getInstance();
   }
}
