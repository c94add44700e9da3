# Run by Escape when the last doctor has got out (and by ai/on_cured): the round ends, the doctors win.
scoreboard players set $game_active maniac_cure 0
psihui event doctors @a
say The doctors win.
