package com.cydero.remot.wifi.vnc.connection; public class VNCConnection {}
