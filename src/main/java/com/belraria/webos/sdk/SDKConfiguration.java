/*
 * Lazily built singleton that works out where emulator images live for the current operating
 * system. getSDKImagesFolder appends an images subpath to an SDK root taken from an environment
 * variable; Linux and Mac OS X fall back to a fixed root when it is unset, but Windows does not.
 * getUserImagesFolder joins a per-user base folder from each platform's helper with a fixed
 * subpath. Both return null for an unknown OS code or a missing base, and getVersion passes the
 * build version through.
 */
package com.belraria.webos.sdk;

import com.belraria.osutil.OSUtil;
import com.belraria.osutil.linux.LinuxEnvironment;
import com.belraria.osutil.macosx.MacOSXEnvironment;
import com.belraria.osutil.windows.WindowsEnvironment;
import com.belraria.webos.emulator.VersionInfo;

public class SDKConfiguration implements SDKInfo {

   private static SDKConfiguration instance;
   
   public static SDKConfiguration getInstance() {
      // Created on the first call and reused on every later one.
      if (instance == null) 
         instance = new SDKConfiguration();
      return instance;
   }
   
   private SDKConfiguration() {
      
   }
   
   public String getSDKImagesFolder() {
      switch (OSUtil.getOS()) {
         case 1: // Linux
         {
            // The variable holds the SDK root, and images sit under share/emulator/images beneath
            // it.
            String sdkPath = System.getenv("PalmSDK");
            if (sdkPath == null)
               sdkPath = "/opt/PalmSDK/Current";
            return sdkPath+"/share/emulator/images";
         }
         case 2: // Mac OS X
         {
            String sdkPath = System.getenv("PalmSDK");
            if (sdkPath == null)
               sdkPath = "/opt/PalmSDK/Current";
            return sdkPath+"/share/emulator/images";
         }
         case 3: // Windows
         {
            // Windows has no default root, so an unset variable yields null instead of a path.
            String sdkPath = System.getenv("PalmSDK");
            if (sdkPath == null)
               return null;
            return sdkPath+"\\share\\emulator\\images";
         }
         // Any other OS code yields null, so callers must handle a missing folder.
         default:
            return null;
      }
   }
   
   public String getUserImagesFolder() {
      switch (OSUtil.getOS()) {
         case 1: { // Linux
            String home = LinuxEnvironment.getHomeFolder();
            if (home == null)
               return null;
            return home + "/.Palm/SDK/Images";
         }
         case 2: { // Mac OS X
            String applicationSupport = MacOSXEnvironment.getApplicationSupportFolder();
            if (applicationSupport == null)
               return null;
            return applicationSupport + "/Palm/SDK/Images";
         }
         case 3: { // Windows
            String localAppData = WindowsEnvironment.getLocalAppDataFolder();
            if (localAppData == null)
               return null;
            return localAppData + "\\Palm\\SDK\\Images";
         }
         
      }
      // Reached for an unknown OS code, since each known branch returns on its own.
      return null;
   }

   public String getVersion() {
      return VersionInfo.BUILD_INFO.getVersion();
   }
}
