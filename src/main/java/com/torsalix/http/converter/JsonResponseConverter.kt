/*
 * Parses with fastjson into the given class; a generic reply needs a subclass such as GoodsResp
 * that fixes T.
 */
package com.torsalix.http.converter

import com.alibaba.fastjson.JSON

/**
 * Turns the answer's JSON body into [type].
 */
class JsonResponseConverter<T>(private val type: Class<T>) {

    fun convert(body: String): T = JSON.parseObject(body, type)
}
