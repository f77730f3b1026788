package com.brinobex.ppob.config

/**
 * On the very first start SplashScreen shows the IntroNormal slides when this is true, and goes
 * straight to LoginActivity otherwise.
 */
object FirstLaunchConfig {
    val ENABLE_FIRST_LAUNCH_INTRO_NORMAL = true
}
