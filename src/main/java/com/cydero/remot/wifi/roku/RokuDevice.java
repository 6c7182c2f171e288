package com.cydero.remot.wifi.roku; public class RokuDevice {}
