package com.renmefen.mobile.ui.personalinfo
