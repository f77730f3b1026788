package com.brinobex.ppob.webviews

/**
 * A news or information page: loads extra link_news, with extra titlebar as the title.
 */
class LandingPageNews : WebviewFix("link_news")
