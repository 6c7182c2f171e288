package com.cydero.remot.wifi.vnc.input; public class MetaKeyBean {}
