/*
 * The row position and title that a row holder stamps onto its nested adapter.
 */
package com.brinetia.brinetia.mixlist.gamelists

interface NestableAdapter {
    var nestedPosition: Int?
    var rowTitle: String?
}
