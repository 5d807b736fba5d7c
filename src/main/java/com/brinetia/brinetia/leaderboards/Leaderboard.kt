package com.brinetia.brinetia.leaderboards

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.brinetia.common.stringutils.JSONParser
import com.brinetia.brinetia.R
import com.brinetia.brinetia.imageutils.ImageLoader
import com.brinetia.brinetia.profile.Profile
import com.brinetia.brinetia.stringutils.StringHelper
import com.brinetia.brinetia.user.User
import org.json.JSONObject

/**
 * A ranking of players, as user/leaderboard (all games, by PXP) or install/leaderboard (one game,
 * by GXP) answer it: "leaderboard" holds the players best first, each a user with its "rank",
 * "level" and "score". A tapped row opens the player's profile.
 */
class Leaderboard(private val context: Context, data: JSONObject) {

    class Entry(data: JSONObject) : User(data) {
        val rank = JSONParser.parseJSONInteger(data, "rank")
        val level = JSONParser.parseJSONInteger(data, "level")
        val score = JSONParser.parseJSONLong(data, "score", 0)
    }

    val entries: List<Entry> = JSONParser.parseJSONArray(data, "leaderboard").let { array ->
        (0 until array.length()).mapNotNull { JSONParser.parseJSONObject(array, it)?.let { json -> Entry(json) } }
    }

    /** Shows the ranking in [view], the leaderboard's RecyclerView. */
    fun setupLeaderboard(view: View) {
        val recycler = view as? RecyclerView ?: return
        if (recycler.layoutManager == null) recycler.layoutManager = LinearLayoutManager(recycler.context)
        recycler.adapter = LeaderboardAdapter()
    }

    private inner class EntryHolder(view: View) : RecyclerView.ViewHolder(view) {
        private val rank: TextView = view.findViewById(R.id.leaderboard_rank)
        private val avatar: ImageView = view.findViewById(R.id.leaderboard_avatar)
        private val name: TextView = view.findViewById(R.id.leaderboard_name)
        private val level: TextView = view.findViewById(R.id.leaderboard_level)
        private val score: TextView = view.findViewById(R.id.leaderboard_score)

        fun onBind(entry: Entry) {
            rank.text = entry.rank.toString()
            name.text = entry.name
            level.text = StringHelper.insertString(context.getString(R.string.leaderboard_level), entry.level.toString())
            score.text = entry.score.toString()
            ImageLoader.loadCircularImage(entry.avatarUrl, avatar)
            itemView.setOnClickListener { Profile.startProfileActivity(context, entry.uid) }
        }
    }

    private inner class LeaderboardAdapter : RecyclerView.Adapter<EntryHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = EntryHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.item_leaderboard, parent, false)
        )

        override fun onBindViewHolder(holder: EntryHolder, position: Int) = holder.onBind(entries[position])

        override fun getItemCount() = entries.size
    }
}
