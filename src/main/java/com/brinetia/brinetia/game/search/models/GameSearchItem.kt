/*
 * Marker type shared by queries, categories and games shown in search.
 */
package com.brinetia.brinetia.game.search.models

interface GameSearchItem
