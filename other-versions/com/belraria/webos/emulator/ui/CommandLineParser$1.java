package com.belraria.webos.emulator.ui;

/*synthetic*/ class CommandLineParser$1 {
}
