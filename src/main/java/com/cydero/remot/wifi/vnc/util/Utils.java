package com.cydero.remot.wifi.vnc.util; public class Utils {}
