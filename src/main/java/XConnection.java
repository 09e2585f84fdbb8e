/** 彩信/短信连接的空壳:MsgServerThread 只在 url 以 "sms" 开头时用它,而 url 总是 http。 */
class XConnection
{
}
