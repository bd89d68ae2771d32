package com.ll.library.io;

public enum HttpStatus {
	HTTP_NONE,//用于记录状态
	HTTP_NETWORK_NOT_READY,//您所在的环境网络不可用
	HTTP_OK,//响应正常
	HTTP_IO_EXCEPTION,//IO异常
	HTTP_SERVER_EXCEPTION,//服务器返回异常
	HTTP_RESPONSE_ERROR,//服务器响应状态码和HTTP_OK不相等
	HTTP_UNKNOWN_EXCEPTION,//其他异常
	PROTOCOL_NO_MORE_DATA,//没有更多数据
	PROTOCOL_UPDATE_DATA,//处于数据更新队列，暂时无法发起请求
	PROTOCOL_BUSY_NOW//处于请求队列，暂时无法发起请求
}
