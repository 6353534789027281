/*
 * Device kinds; DeviceManager starts at PHONE and reports isPad only for Pad.
 */
package com.valrofen.reading.Manager

/**
 * 设备类型枚举
 */
enum class DeviceType {
    PHONE,
    Pad
}
