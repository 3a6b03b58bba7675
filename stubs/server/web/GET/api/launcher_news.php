{"items":[{"title":"Stand-in news","date":"Today","summary":"Served by the game-server stand-in.","url":"https://game-site.example/news.php"}]}
