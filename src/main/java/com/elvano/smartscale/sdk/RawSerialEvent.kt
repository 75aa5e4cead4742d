package com.elvano.smartscale.sdk

/**
 * 原始串口数据事件。
 *
 * @param sequence 事件序号。
 * @param timestamp 事件时间戳。
 * @param direction 数据方向。
 * @param bytes 原始二进制内容。
 * @param hex 十六进制诊断文本。
 * @param receivedElapsedNanos 数据接收时的系统开机纳秒时钟。
 */
data class RawSerialEvent(
    val sequence: Long,
    val timestamp: Long,
    val direction: SerialDirection,
    val bytes: ByteArray,
    val hex: String,
    val receivedElapsedNanos: Long = 0L,
)
