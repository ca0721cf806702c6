package com.valnotix.hlk_sw16_mycolud;

/** The type of ControlDeviceActivity's unused field rdcRunable; nothing calls it. */
public class ReceiveDataClass {
}
