// Stand-in for the Tuya Home SDK type com.tuya.smart.interior.device.bean.GroupRespBean (only named: the stand-in
// cloud has no groups).
package com.tuya.smart.interior.device.bean;

public class GroupRespBean {
}
