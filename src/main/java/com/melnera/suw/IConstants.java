package com.melnera.suw;

/**
 * Related constants
 */
public interface IConstants {

    // Upgrade check link
    String UPGRADE_LINK = "https://upgrade.example/version.php";
}
