package com.cydero.remot.wifi.boxee.network.http; public class BlockingHttpRequest {}
