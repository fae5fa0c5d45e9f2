/*
 * Defines exactly three voice commands; adding one breaks any exhaustive when over them.
 */
package com.renmefen.mobile.ui.shell

enum class JulesVoiceCommand { CONFIRM, CANCEL, STOP }
