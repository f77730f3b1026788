package com.brinobex.ppob.webviews

/**
 * The complaint chat: loads extra link_chat, with extra titlebar as the title.
 */
class ChatTelegram : WebviewFix("link_chat")
