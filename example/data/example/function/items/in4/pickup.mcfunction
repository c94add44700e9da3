# Run as the doctor who emptied stash box in4 (Stashes.finish), at their position.
tag @s add found_in4
say found what stash in4 held.
