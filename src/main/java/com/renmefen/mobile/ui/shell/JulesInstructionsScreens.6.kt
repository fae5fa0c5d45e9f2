package com.renmefen.mobile.ui.shell
